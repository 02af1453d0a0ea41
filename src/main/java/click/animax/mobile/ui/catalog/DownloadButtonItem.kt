/*
 * Draws a full-width outlined download button in a lazy list. Tapping it runs
 * SetDownloadEpisodeAction, which picks the first visible episode and writes it into the shared
 * downloadEpisode state.
 */
package click.animax.mobile.ui.catalog

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import click.animax.mobile.data.models.Episode

internal class DownloadButtonItem(
    private val visible: List<Episode>,
    private val downloadEpisode: MutableState<Episode?>,
) {

    @Composable
    fun LazyItemScope.Content() {
        // This button has no enabled condition, unlike the play button. A tap while visible is
        // empty therefore writes null into downloadEpisode.
        OutlinedButton(
            onClick = SetDownloadEpisodeAction(visible, downloadEpisode),
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp).heightIn(min = 48.dp),
            content = ComposableSingletonsCatalogScreenKt.lambda5,
        )
    }
}
