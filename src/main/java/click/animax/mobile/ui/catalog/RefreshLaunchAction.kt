/*
 * No-argument callback that launches refreshCatalogTask in the given scope each time it is
 * invoked. The refresh therefore runs as a coroutine bound to that scope, and each call starts its
 * own coroutine.
 */
package click.animax.mobile.ui.catalog

import androidx.compose.runtime.MutableState
import click.animax.mobile.data.repository.AnimeRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class RefreshLaunchAction(
    private val scope: CoroutineScope,
    private val repository: AnimeRepository,
    private val animeId: String?,
    private val loading: MutableState<Boolean>,
    private val error: MutableState<String?>,
) : () -> Unit {

    override fun invoke() {
        scope.launch { refreshCatalogTask(repository, animeId, loading, error) }
    }
}
