/*
 * Renders a full-width button in the catalog grid that asks for the next page of results. The
 * class holds the screen's shared state holders. On click it launches loadAnimePage on the given
 * scope with the current page plus one, the trimmed query, the selected type and the current
 * generation. The loading flag both disables the button and switches its label.
 */
package click.animax.mobile.ui.catalog

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import click.animax.mobile.data.models.Anime
import click.animax.mobile.data.repository.AnimeRepository

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class LoadMoreItem(
    private val loadingState: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val pageState: MutableIntState,
    private val queryState: MutableState<String>,
    private val typeState: MutableState<String>,
    private val generationState: MutableIntState,
    private val repository: AnimeRepository,
    private val errorState: MutableState<String?>,
    private val rowsState: MutableState<List<Anime>>,
    private val moreState: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(item: LazyGridItemScope) {
        // The button is disabled whenever the loading flag is true, so taps are ignored while it
        // stays set.
        val enabled = !getLoading(loadingState)
        val modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
        OutlinedButton(
            onClick = {
                scope.launch {
                    // State is read inside the click handler, not at composition, so the request
                    // uses the values current at the tap.
                    loadAnimePage(
                        repository = repository,
                        loadingState = loadingState,
                        errorState = errorState,
                        generationState = generationState,
                        rowsState = rowsState,
                        pageState = pageState,
                        moreState = moreState,
                        targetPage = getPage(pageState) + 1,
                        searchQuery = getQuery(queryState).trim(),
                        animeType = getType(typeState),
                        requestGeneration = getGeneration(generationState),
                    )
                }
            },
            modifier = modifier,
            enabled = enabled
        ) {
            Text(
                if (getLoading(loadingState)) {
                    "Carregando\u2026"
                } else {
                    "Mostrar mais t\u00edtulos"
                },
            )
        }
    }
}
