/*
 * Leaves the MFA step: clearing the challenge, code and error sends the next submit back to
 * signIn.
 */
package click.animax.mobile.ui.account

import androidx.compose.runtime.MutableState

internal class AccountScreenCancelMfa(
    private val mfaChallenge: MutableState<String?>,
    private val mfaCode: MutableState<String>,
    private val error: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        mfaChallenge.value = null
        mfaCode.value = ""
        error.value = null
    }
}
