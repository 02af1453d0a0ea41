/*
 * Logs out in a coroutine launched on the given scope, holding busy true while the call runs.
 */
package click.animax.mobile.ui.account

import androidx.compose.runtime.MutableState
import click.animax.mobile.data.repository.AnimeRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class AccountScreenLogoutClick(
    private val scope: CoroutineScope,
    private val repository: AnimeRepository,
    private val busy: MutableState<Boolean>,
    private val loggedIn: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            busy.value = true

            try {
                repository.logout()
                loggedIn.value = false
            } finally {
                busy.value = false
            }
        }
    }
}
