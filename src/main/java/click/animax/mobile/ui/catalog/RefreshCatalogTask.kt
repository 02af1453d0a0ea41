/*
 * Suspending wrapper that passes its arguments unchanged to refreshCatalog, along with the loading
 * and error state holders.
 */
package click.animax.mobile.ui.catalog

import androidx.compose.runtime.MutableState
import click.animax.mobile.data.repository.AnimeRepository

internal suspend fun refreshCatalogTask(
    repository: AnimeRepository,
    animeId: String?,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
) {
    refreshCatalog(repository, animeId, loading, error)
}
