/*
 * Callback that stores the first visible episode in downloadEpisode, replacing any earlier value.
 * It stores null when the list is empty.
 */
package click.animax.mobile.ui.catalog

import androidx.compose.runtime.MutableState
import click.animax.mobile.data.models.Episode

internal class SetDownloadEpisodeAction(
    private val visible: List<Episode>,
    private val downloadEpisode: MutableState<Episode?>,
) : () -> Unit {

    override fun invoke() {
        downloadEpisode.value = visible.firstOrNull()
    }
}
