/*
 * Starts the download of one episode and reports the outcome through a notice state. It clears the
 * episode-to-download state first, then asks AnimaxDownloadManager to start by episode id.
 */
package click.animax.mobile.ui.catalog

import android.content.Context
import androidx.compose.runtime.MutableState
import click.animax.mobile.data.models.Episode
import click.animax.mobile.download.AnimaxDownloadManager

internal class DownloadEpisodeAction(
    private val downloadEpisode: MutableState<Episode?>,
    private val context: Context,
    private val episode: Episode,
    private val downloadNotice: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        downloadEpisode.value = null
        // runCatching also catches errors thrown while constructing the manager. An error without
        // a message falls back to a fixed text.
        runCatching {
            AnimaxDownloadManager(context).start(episode.id)
        }.onSuccess {
            downloadNotice.value = "Download solicitado. Acompanhe na aba Downloads."
        }.onFailure { error ->
            downloadNotice.value = error.message ?: "Não foi possível iniciar o download."
        }
    }
}
