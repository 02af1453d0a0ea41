package click.animax.mobile.ui.catalog

import click.animax.mobile.data.models.Episode

/**
 * Starts playback of the first visible episode through the screen's play, which keeps its playing
 * and error state.
 */
internal class PlayFirstEpisodeAction(
    private val visible: List<Episode>,
    private val onPlayEpisode: (Episode) -> Unit,
) : () -> Unit {
    override fun invoke() {
        // An empty list makes this a no-op: nothing plays and error is left untouched.
        visible.firstOrNull()?.let(onPlayEpisode)
    }
}
