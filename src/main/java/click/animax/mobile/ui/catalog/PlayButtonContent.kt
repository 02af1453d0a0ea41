/*
 * Fills the inside of a play button row with a spinner or play icon, an 8 dp gap and then a bold
 * label. The playing flag takes precedence over movie for both the icon and the text, so a loading
 * state always shows the spinner and the preparing message.
 */
package click.animax.mobile.ui.catalog

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import click.animax.mobile.data.models.Episode
import click.animax.mobile.data.models.displayNumber

internal class PlayButtonContent(
    private val movie: Boolean,
    private val visible: List<Episode>,
    private val playing: Boolean,
) {
    @Composable
    fun RowScope.Content() {
        if (playing) {
            CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
        } else {
            Icon(Icons.Filled.PlayArrow, contentDescription = null)
        }
        Spacer(Modifier.width(8.dp))
        // For a series, the label uses the displayNumber of the first visible episode. With an
        // empty list, it reads "Assistir episódio 1".
        Text(
            when {
                playing -> "Preparando vídeo…"
                movie -> "Assistir ao filme"
                else -> "Assistir episódio ${visible.firstOrNull()?.displayNumber() ?: 1}"
            },
            fontWeight = FontWeight.Bold,
        )
    }
}
