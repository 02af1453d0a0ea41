package click.animax.mobile.download

import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat

/**
 * Hands requests to OfflineDownloadService: start(episodeId) downloads a stored episode for the
 * signed-in account, remove(id) deletes a download by its id.
 */
class AnimaxDownloadManager(context: Context) {
    private val context = context.applicationContext

    fun start(episodeId: String) = send("episode", episodeId)

    fun remove(id: String) = send("remove", id)

    private fun send(name: String, value: String) {
        ContextCompat.startForegroundService(context, Intent(context, OfflineDownloadService::class.java).putExtra(name, value))
    }
}
