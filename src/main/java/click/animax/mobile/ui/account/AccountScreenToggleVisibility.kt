package click.animax.mobile.ui.account

import androidx.compose.runtime.MutableState

internal class AccountScreenToggleVisibility(
    private val visiblePassword: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // Flips the current visibility flag; xor with true is the same as negation.
        visiblePassword.value = visiblePassword.value xor true
    }
}
