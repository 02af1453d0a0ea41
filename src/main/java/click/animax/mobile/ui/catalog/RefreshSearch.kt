/*
 * Suspending callable that restarts the catalog query from its first page. It takes the same state
 * holders as the load-more button and forwards them to loadAnimePage, so both paths share the
 * loading, error, rows, page and moreState values. Because invoke suspends, it must be called from
 * a coroutine.
 */
package click.animax.mobile.ui.catalog

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import click.animax.mobile.data.models.Anime
import click.animax.mobile.data.repository.AnimeRepository

private class RefreshSearch(
    private val queryState: MutableState<String>,
    private val typeState: MutableState<String>,
    private val generationState: MutableIntState,
    private val repository: AnimeRepository,
    private val loadingState: MutableState<Boolean>,
    private val errorState: MutableState<String?>,
    private val rowsState: MutableState<List<Anime>>,
    private val pageState: MutableIntState,
    private val moreState: MutableState<Boolean>,
) {
    // Reloads the search from the first page.
    suspend operator fun invoke() {
        // Unlike load-more, targetPage is fixed at 1 rather than derived from pageState. The query
        // is trimmed the same way.
        loadAnimePage(
            repository = repository,
            loadingState = loadingState,
            errorState = errorState,
            generationState = generationState,
            rowsState = rowsState,
            pageState = pageState,
            moreState = moreState,
            targetPage = 1,
            searchQuery = getQuery(queryState).trim(),
            animeType = getType(typeState),
            requestGeneration = getGeneration(generationState),
        )
    }
}
