package click.animax.mobile.ui.downloads

import android.content.Context

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import click.animax.mobile.data.local.AnimeDao
import click.animax.mobile.data.models.Download
import click.animax.mobile.data.models.DownloadStatus
import click.animax.mobile.data.remote.MobileSession
import click.animax.mobile.download.OfflineStore
import click.animax.mobile.ui.AnimaxColors

import org.json.JSONObject

@Composable
fun LazyItemScope.DownloadItem(
    download: Download,
    session: MobileSession,
    store: OfflineStore,
    dao: AnimeDao,
    onRemove: (String) -> Unit,
    onNotice: (String?) -> Unit,
    onPlayLocalFile: (String) -> Unit,
    context: Context,
) {
    // Reloaded whenever the download id or status changes. Until downloadInfo returns, info is
    // null, so the download is not playable. A missing "expires" reads as 0 and is always in
    // the past.
    val info = produceState<JSONObject?>(null, download.id, download.status) {
        downloadInfo(store, download)
    }
    // Keyed on animeId so the DAO query is built again only when the anime changes. It reads
    // null until the first emission.
    val anime = remember(download.animeId) {
        dao.getAnime(download.animeId)
    }.collectAsState(null)
    // A finished download can be played only while its offline info is valid and belongs to the signed-in user.
    val playable = download.status == DownloadStatus.COMPLETED &&
        info.value?.has("error") == false &&
        info.value?.optString("owner") == session.userId &&
        (info.value?.optLong("expires") ?: 0L) > System.currentTimeMillis()
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = AnimaxColors.Surface),
    ) {
        CardContent(
            playable,
            download,
            anime,
            info,
            onRemove,
            store,
            onPlayLocalFile,
            onNotice,
            context,
        )
    }
}
