/*
 * Renders one lazy-grid cell by looking up the anime at the given index and showing it as a
 * full-width poster card. The card's click action clears focus before reporting the anime's id.
 */
package click.animax.mobile.ui.catalog

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import click.animax.mobile.data.models.Anime
import click.animax.mobile.ui.PosterCard

private class AnimeGridItemContent(
    private val items: List<Anime>,
    private val focus: FocusManager,
    private val onAnimeSelect: (String) -> Unit,
) {
    @Composable
    operator fun LazyGridItemScope.invoke(index: Int) {
        // The index must lie within items, or List.get throws.
        val anime = items[index]
        PosterCard(anime, AnimeSelectAction(focus, onAnimeSelect, anime), Modifier.fillMaxWidth())
    }
}
