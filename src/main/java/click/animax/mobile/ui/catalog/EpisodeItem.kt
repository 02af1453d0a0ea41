/*
 * Draws one episode as a clickable card in a lazy list, with a play badge, a text column and a
 * trailing download icon. The Episode supplies the title, number and audio label. The two
 * callbacks pass taps back to the caller, and the row holds no state of its own.
 */
package click.animax.mobile.ui.catalog

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CloudDownload
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import click.animax.mobile.data.models.Episode
import click.animax.mobile.data.models.audioLabel
import click.animax.mobile.data.models.displayNumber
import click.animax.mobile.ui.AnimaxColors

/**
 * Renders one episode row: tapping plays it, and the trailing button selects it for download.
 */
@Composable
fun LazyItemScope.EpisodeItem(
    episode: Episode,
    playing: Boolean,
    onPlay: () -> Unit,
    onDownload: () -> Unit
) {
  // With enabled = !playing, tapping the card of the episode already playing does not call onPlay
  // again.
  Card(
      onClick = onPlay,
      modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
      enabled = !playing,
      shape = RoundedCornerShape(14.dp),
      colors = CardDefaults.cardColors(containerColor = AnimaxColors.surface)) {
        // Children sit 12 dp apart and are vertically centred, so a two-line title keeps both
        // icons centred.
        Row(
            modifier = Modifier.padding(14.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp)) {
              // The badge is decorative; its icon has no content description, so screen readers
              // skip it.
              Surface(
                  shape = RoundedCornerShape(12.dp),
                  color = AnimaxColors.violet.copy(alpha = .12f)) {
                    Box(modifier = Modifier.size(44.dp), contentAlignment = Alignment.Center) {
                      Icon(
                          imageVector = Icons.Default.PlayArrow,
                          contentDescription = null,
                          tint = AnimaxColors.violet)
                    }
                  }
              // weight(1f) gives the text all width left after the fixed-size badge and button, so
              // long titles ellipsize instead of pushing the button off the row.
              Column(
                  modifier = Modifier.weight(1f),
                  verticalArrangement = Arrangement.spacedBy(5.dp),
                  horizontalAlignment = Alignment.Start) {
                    Text(
                        episode.title,
                        fontWeight = FontWeight.SemiBold,
                        fontSize = 14.sp,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis)
                    // "Episódio …" is never blank, so the filter can drop only an empty audio
                    // label. If displayNumber gives 3 and the label is blank, this shows just
                    // "Episódio 3"; otherwise a middle dot joins the two parts.
                    Text(
                        listOf("Episódio ${episode.displayNumber()}", episode.audioLabel())
                            .filter { it.isNotBlank() }
                            .joinToString(" · "),
                        color = AnimaxColors.muted,
                        fontSize = 11.sp)
                  }
              // Only selects the episode; the screen asks before a download starts.
              IconButton(onClick = onDownload) {
                // "baixar" is the label screen readers announce for this button.
                Icon(
                    Icons.Default.CloudDownload,
                    "baixar",
                    tint = AnimaxColors.muted,
                    modifier = Modifier.size(22.dp))
              }
            }
      }
}
