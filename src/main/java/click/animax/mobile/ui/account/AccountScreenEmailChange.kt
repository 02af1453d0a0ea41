/*
 * Stores edited email text cut to 254 characters, so a 300-character paste keeps 254.
 */
package click.animax.mobile.ui.account

import androidx.compose.runtime.MutableState

internal class AccountScreenEmailChange(
    private val email: MutableState<String>
) : (String) -> Unit {
    override fun invoke(text: String) {
        email.value = text.take(254)
    }
}
