/*
 * Draws one download card inside a column: a header row with a status icon, the title and a remove
 * button, optional episode and selection lines, a status line, a progress bar while downloading,
 * and at most one action button. The `available` flag picks between offline playback and the
 * status-driven path. `titleState` and `infoState` are supplied by the caller and may still be
 * null, so every read from them has a fallback.
 */
package click.animax.mobile.ui.downloads

import android.content.Context

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Download
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import click.animax.mobile.data.models.Anime
import click.animax.mobile.data.models.Download
import click.animax.mobile.data.models.DownloadStatus
import click.animax.mobile.download.AnimaxDownloadManager
import click.animax.mobile.download.OfflineStore
import click.animax.mobile.ui.AnimaxColors

import org.json.JSONObject

@Composable
internal fun ColumnScope.CardContent(
    available: Boolean,
    download: Download,
    titleState: State<Anime?>,
    infoState: State<JSONObject?>,
    onRemove: (String) -> Unit,
    store: OfflineStore,
    onPlayLocalFile: (String) -> Unit,
    onNotice: (String?) -> Unit,
    context: Context,
) {
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A check icon marks a playable offline copy and a download arrow marks everything
            // else; the icon is decorative, so it has no content description.
            Icon(
                imageVector = if (available) Icons.Filled.CheckCircle else Icons.Filled.Download,
                contentDescription = null,
                tint = AnimaxColors.Cyan,
            )
            // The title falls back in order: the Anime title, then a non-blank "title" from the
            // metadata, then a fixed label. For example, a null titleState with a metadata title
            // of "" shows the fixed label.
            Text(
                text = titleState.value?.title
                    ?: infoState.value?.optString("title")?.takeIf { it.isNotBlank() }
                    ?: "Vídeo ANIMAX",
                modifier = Modifier.weight(1f),
                fontWeight = FontWeight.SemiBold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
            )
            // Only asks for the removal; nothing is deleted here.
            IconButton(onClick = { onRemove(download.id) }) {
                Icon(Icons.Filled.Delete, contentDescription = "Remover")
            }
        }
        // optString returns "" for a missing key, so takeIf hides the row both when the key is
        // absent and when it is blank; the same applies to the selection row.
        infoState.value?.optString("episode")?.takeIf { it.isNotBlank() }?.let {
            Text(it, style = MaterialTheme.typography.bodySmall)
        }
        infoState.value?.optString("selection")?.takeIf { it.isNotBlank() }?.let {
            Text(it, color = AnimaxColors.Violet, style = MaterialTheme.typography.bodySmall)
        }
        // Offline files show their size in MB; otherwise the text follows the download status.
        val statusText = if (available) {
            "Disponível offline · " + (infoState.value?.optLong("bytes") ?: 0L) / 1048576 + " MB"
        } else {
            // Here COMPLETED means the record finished but `available` is false, so the copy is
            // reported as gone; any other status shows the stored "error" text first.
            when (download.status) {
                DownloadStatus.QUEUED -> "Na fila"
                DownloadStatus.DOWNLOADING -> "Baixando com proteção · acompanhe a notificação"
                DownloadStatus.COMPLETED -> "Download expirado ou indisponível. Baixe novamente."
                else -> infoState.value?.optString("error")?.takeIf { it.isNotBlank() }
                    ?: "Download interrompido. Tente novamente."
            }
        }
        // The size uses integer division: 5,242,880 bytes shows "5 MB", anything under 1,048,576
        // bytes shows "0 MB", and null metadata counts as 0.
        Text(statusText, color = AnimaxColors.Muted)
        // The bar is indeterminate, because only the DOWNLOADING status is read and never a
        // progress value.
        if (download.status == DownloadStatus.DOWNLOADING) {
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        }
        if (available) {
            // Building the URI needs the stored metadata and its "root" key. If either is missing,
            // getString throws, and runCatching passes the exception message, which may be null,
            // to onNotice.
            OutlinedButton(
                onClick = {
                    // The player reads the bundle from its root resource through OfflineDataSource.
                    runCatching { OfflineStore.uri(download.id, store.metadata(download.id).getString("root")) }
                        .onSuccess(onPlayLocalFile)
                        .onFailure { onNotice(it.message) }
                },
                modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
            ) {
                Text("Assistir offline")
            }
        } else if (download.status !in listOf(DownloadStatus.DOWNLOADING, DownloadStatus.QUEUED)) {
            // Each click builds a new manager and restarts by episode id, not by the old download
            // id.
            TextButton(onClick = { AnimaxDownloadManager(context).start(download.episodeId) }) {
                Text("Baixar novamente")
            }
        }
    }
}
