/*
 * Runs the form's main action and picks the step from mfaChallenge. With no challenge it calls
 * signIn with the email and password. Otherwise it calls verifyMfa with the typed code. Both paths
 * receive the same focus, scope, busy, error, loggedIn and onSignedIn objects.
 */
package click.animax.mobile.ui.account

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import click.animax.mobile.data.repository.AnimeRepository
import kotlinx.coroutines.CoroutineScope

internal class AccountScreenSubmit(
    private val mfaChallenge: MutableState<String?>,
    private val focus: FocusManager,
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val email: MutableState<String>,
    private val password: MutableState<String>,
    private val repository: AnimeRepository,
    private val onSignedIn: () -> Unit,
    private val error: MutableState<String?>,
    private val loggedIn: MutableState<Boolean>,
    private val mfaCode: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        // A null challenge selects the password step, and AccountScreenCancelMfa resets it to null
        // to return here.
        if (mfaChallenge.value == null) {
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
        } else {
            // verifyMfa gets the challenge and code states but not email or password.
            verifyMfa(
                focus = focus,
                scope = scope,
                mfaChallenge = mfaChallenge,
                busy = busy,
                mfaCode = mfaCode,
                repository = repository,
                onSignedIn = onSignedIn,
                error = error,
                loggedIn = loggedIn
            )
        }
    }
}
