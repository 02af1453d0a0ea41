/*
 * Outcomes of a navigation check: load in app, open externally, or block.
 */
package click.animax.mobile.ui

internal enum class WebNavigation { IN_APP, EXTERNAL, BLOCK }
