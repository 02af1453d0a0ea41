/*
 * Reads a download's stored metadata on the IO dispatcher into the produceState value, leaving it
 * null when the read throws, which the card treats as having no info.
 */
package click.animax.mobile.ui.downloads

import androidx.compose.runtime.ProduceStateScope

import click.animax.mobile.data.models.Download
import click.animax.mobile.download.OfflineStore

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

internal suspend fun ProduceStateScope<JSONObject?>.downloadInfo(store: OfflineStore, download: Download) {
    value = withContext(Dispatchers.IO) { runCatching { store.metadata(download.id, false) }.getOrNull() }
}
