/*
 * Turns a keyboard action into a call to verifyMfa. The focus manager, coroutine scope, shared
 * Compose states, repository and sign-in callback are captured at construction and passed on
 * unchanged each time the action fires. The class holds no state of its own, so every change to
 * busy, error or login state happens inside verifyMfa.
 */
package click.animax.mobile.ui.account

import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import click.animax.mobile.data.repository.AnimeRepository
import kotlinx.coroutines.CoroutineScope

// Keyboard action that submits the MFA code.
internal class VerifyMfaOnDone(
    private val focus: FocusManager,
    private val scope: CoroutineScope,
    private val mfaChallenge: MutableState<String?>,
    private val busy: MutableState<Boolean>,
    private val mfaCode: MutableState<String>,
    private val repository: AnimeRepository,
    private val onSignedIn: () -> Unit,
    private val error: MutableState<String?>,
    private val loggedIn: MutableState<Boolean>
) : Function1<KeyboardActionScope, Unit> {
    override fun invoke(actionScope: KeyboardActionScope) {
        // The KeyboardActionScope argument is ignored, so the same submission runs whichever
        // keyboard action triggers it.
        verifyMfa(focus, scope, mfaChallenge, busy, mfaCode, repository, onSignedIn, error, loggedIn)
    }
}
