/*
 * Draws a button label made of a play icon and a text that depends on the Anime's category.
 * Content is a RowScope extension, so it has to be called inside a row-like scope such as a
 * Button's content lambda.
 */
package click.animax.mobile.ui.home

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import click.animax.mobile.data.models.Anime

internal class ButtonLabelContent(
    private val anime: Anime
) {
    @Composable
    fun RowScope.Content() {
        Icon(
            imageVector = Icons.Default.PlayArrow,
            contentDescription = null,
            modifier = Modifier.size(21.dp),
        )
        // Keeps a fixed 6 dp gap between the icon and the text.
        Spacer(Modifier.width(6.dp))
        // The match against "Filmes" is exact and case-sensitive, so any other category, including
        // a blank one, gets the episodes label.
        Text(
            text = if (anime.category == "Filmes") "Ver filme" else "Ver episódios",
            fontWeight = FontWeight.Bold,
        )
    }
}
