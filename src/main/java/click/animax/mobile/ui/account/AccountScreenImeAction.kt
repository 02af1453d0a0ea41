/*
 * Handles the keyboard's IME action on the form by passing all of its captured state to signIn.
 * This is the same call the submit action makes when no MFA challenge is pending. It never checks
 * mfaChallenge itself, so pressing the key calls signIn even while a code is expected.
 */
package click.animax.mobile.ui.account

import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import click.animax.mobile.data.repository.AnimeRepository
import kotlinx.coroutines.CoroutineScope

internal class AccountScreenImeAction(
    private val focus: FocusManager,
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val email: MutableState<String>,
    private val password: MutableState<String>,
    private val repository: AnimeRepository,
    private val onSignedIn: () -> Unit,
    private val error: MutableState<String?>,
    private val loggedIn: MutableState<Boolean>,
    private val mfaChallenge: MutableState<String?>
) : (KeyboardActionScope) -> Unit {
    /**
     * The KeyboardActionScope argument is unused, and only the captured state drives the call.
     */
    override fun invoke(keyboardActionScope: KeyboardActionScope) {
        signIn(
            focus = focus,
            scope = scope,
            busy = busy,
            email = email,
            password = password,
            repository = repository,
            onSignedIn = onSignedIn,
            error = error,
            loggedIn = loggedIn,
            mfaChallenge = mfaChallenge
        )
    }
}
