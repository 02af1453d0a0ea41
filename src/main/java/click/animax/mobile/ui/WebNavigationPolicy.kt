/*
 * Classifies a navigation from its scheme, host, frame and gesture flags; the checks run top to
 * bottom and the first match wins.
 */
package click.animax.mobile.ui

internal fun webNavigationPolicy(
    scheme: String?,
    host: String?,
    mainFrame: Boolean,
    userGesture: Boolean,
): WebNavigation {
    // Subframes only need a safe scheme; the host checks apply to top-level navigations.
    if (!mainFrame) return if (scheme == "https" || scheme == "about") WebNavigation.IN_APP else WebNavigation.BLOCK
    if (scheme != "https") return WebNavigation.BLOCK
    // The dot in the suffix check rejects hosts like "xstreaming.example", and a null host fails
    // both tests.
    if (host == "streaming.example" || host?.endsWith(".streaming.example") == true) return WebNavigation.IN_APP
    if (host in setOf("checkout.stripe.com", "billing.stripe.com", "invoice.stripe.com", "pay.stripe.com")) return WebNavigation.EXTERNAL
    return if (userGesture) WebNavigation.EXTERNAL else WebNavigation.BLOCK
}
