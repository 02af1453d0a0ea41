package click.animax.mobile.ui.catalog

import androidx.compose.runtime.MutableState
import click.animax.mobile.data.models.Episode
import click.animax.mobile.data.repository.AnimeRepository
import click.animax.mobile.data.repository.ResolvedPlayback
import kotlinx.coroutines.CoroutineScope

/**
 * Starts playback of the first visible episode through playEpisode, sharing the caller's playing
 * and error state.
 */
internal class PlayFirstEpisodeAction(
    private val visible: List<Episode>,
    private val scope: CoroutineScope,
    private val playing: MutableState<Boolean>,
    private val onPlayEpisode: (ResolvedPlayback) -> Unit,
    private val repository: AnimeRepository,
    private val error: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // An empty list makes this a no-op: nothing plays and error is left untouched.
        visible.firstOrNull()?.let { episode ->
            playEpisode(
                scope = scope,
                playing = playing,
                onPlayEpisode = onPlayEpisode,
                repository = repository,
                error = error,
                episode = episode,
            )
        }
    }
}
