/*
 * Flips password visibility, so each call inverts the value and two calls restore it.
 */
package click.animax.mobile.ui.account

import androidx.compose.runtime.MutableState

internal class AccountScreenToggleVisibility(
    private val visiblePassword: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        visiblePassword.value = !visiblePassword.value
    }
}
