/*
 * Sets the shared episode-to-download state back to null, so readers of that state see no episode
 * selected.
 */
package click.animax.mobile.ui.catalog

import androidx.compose.runtime.MutableState
import click.animax.mobile.data.models.Episode

internal class ClearDownloadEpisodeAction(
    private val downloadEpisode: MutableState<Episode?>,
) : () -> Unit {
    override fun invoke() {
        downloadEpisode.value = null
    }
}
