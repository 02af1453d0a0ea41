/*
 * Stores edited password text cut to 1024 characters, and longer input is silently truncated.
 */
package click.animax.mobile.ui.account

import androidx.compose.runtime.MutableState

internal class AccountScreenPasswordChange(
    private val password: MutableState<String>
) : (String) -> Unit {
    override fun invoke(text: String) {
        password.value = text.take(1024)
    }
}
