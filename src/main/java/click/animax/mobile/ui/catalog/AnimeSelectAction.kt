/*
 * Click handler bound to one anime. When invoked, it clears any current focus first and then
 * passes that anime's id to the selection callback.
 */
package click.animax.mobile.ui.catalog

import androidx.compose.ui.focus.FocusManager
import click.animax.mobile.data.models.Anime

internal class AnimeSelectAction(
    private val focus: FocusManager,
    private val onAnimeSelect: (String) -> Unit,
    private val anime: Anime,
) : () -> Unit {
    override fun invoke() {
        select()
    }

    private fun select() {
        focus.clearFocus()
        onAnimeSelect(anime.id)
    }
}
