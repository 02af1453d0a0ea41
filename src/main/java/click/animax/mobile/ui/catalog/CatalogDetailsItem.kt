/*
 * Renders the header of a catalog entry inside a lazy list: category, title, a metadata row, the
 * synopsis and a full-width play button. Each text falls back to a placeholder while anime is
 * null, so the block can be shown before the data arrives and fills in on recomposition. Tapping
 * the button runs PlayFirstEpisodeAction with the visible episodes and onPlayEpisode. Its label is
 * drawn by PlayButtonContent from the same movie, visible and playing values.
 */
package click.animax.mobile.ui.catalog

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import click.animax.mobile.data.models.Anime
import click.animax.mobile.data.models.Episode
import click.animax.mobile.ui.AnimaxColors
import click.animax.mobile.ui.Synopsis

/**
 * Header and play button for one catalog entry; the text fills in once the anime loads.
 */
internal class CatalogDetailsItem(
    private val movie: Boolean,
    private val seasons: List<Int>,
    private val visible: List<Episode>,
    private val anime: Anime?,
    private val playing: Boolean,
    private val onPlayEpisode: (Episode) -> Unit,
) {

    @Composable
    fun LazyItemScope.Content() {
        Column(
            modifier = Modifier.padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The fallback label is chosen by movie and is used both when anime is null and when
            // its category is null.
            Text(
                text = anime?.category ?: if (movie) "Filme" else "Episódios",
                color = AnimaxColors.violet,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
            )
            Text(
                text = anime?.title ?: "Detalhes do título",
                style = MaterialTheme.typography.headlineMedium,
                fontWeight = FontWeight.Black,
            )
            // Each part stays null unless its value is meaningful, and listOfNotNull drops the
            // nulls. The year shows only when positive, and the rating only when above zero, with
            // one decimal. The season count shows only for non-movies with more than one season.
            // For example, year 0, rating 0 and one season give an empty list.
            val metaParts =
                listOfNotNull(
                    anime?.releaseYear?.takeIf { it > 0 }?.toString(),
                    anime?.rating?.takeIf { it > 0f }?.let { "★ %.1f".format(it) },
                    seasons.size.takeIf { !movie && it > 1 }?.let { "$it temporadas" },
                )
            // An empty list skips the row entirely, so spacedBy adds no gap for it.
            if (metaParts.isNotEmpty()) {
                Text(
                    text = metaParts.joinToString("  ·  "),
                    color = AnimaxColors.muted,
                    fontSize = 13.sp,
                )
            }
            // A missing description passes an empty string rather than null.
            Synopsis(anime?.description.orEmpty())
            // Disabled when no episodes are visible or while playing is true, so a second tap
            // cannot start another play.
            Button(
                onClick =
                    PlayFirstEpisodeAction(
                        visible,
                        onPlayEpisode,
                    ),
                modifier = Modifier.fillMaxWidth().heightIn(min = 50.dp),
                enabled = visible.isNotEmpty() && !playing,
                shape = RoundedCornerShape(12.dp),
            ) {
                with(PlayButtonContent(movie, visible, playing)) { Content() }
            }
        }
    }
}
