/*
 * Keeps only letters, digits and hyphens, then the first 24, so "12 3-x!" becomes "123-x".
 */
package click.animax.mobile.ui.account

import androidx.compose.runtime.MutableState

internal class AccountScreenMfaCodeChange(
    private val mfaCode: MutableState<String>
) : (String) -> Unit {
    override fun invoke(text: String) {
        mfaCode.value = text.filter { char -> char.isLetterOrDigit() || char == '-' }.take(24)
    }
}
