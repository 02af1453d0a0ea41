/*
 * Runs a foreground service that downloads episodes for offline playback one at a time and deletes
 * stored downloads on request. Each start intent becomes an episode-id and removal-key pair on an
 * unbounded channel. One coroutine started in onCreate first marks interrupted rows failed and
 * prunes unreadable store folders, then drains the channel serially. Removal keys also go into a
 * shared concurrent set, so a download in progress notices the cancel through its check callback
 * and deletes its row instead of marking it failed. When the channel empties, the service stops
 * itself using the last start id.
 */
package click.animax.mobile.download

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.os.Build
import android.os.IBinder

import androidx.core.app.NotificationCompat

import click.animax.mobile.MainActivity
import click.animax.mobile.data.local.AnimaxDatabase
import click.animax.mobile.data.local.AnimeDao
import click.animax.mobile.data.models.Download
import click.animax.mobile.data.models.DownloadStatus
import click.animax.mobile.data.models.audioLabel
import click.animax.mobile.data.remote.MobileSession
import click.animax.mobile.data.repository.AnimeRepository

import java.io.File
import java.util.concurrent.ConcurrentHashMap

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONObject

import retrofit2.HttpException

class OfflineDownloadService : Service() {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * The first element is an episode id and the second a removal key. When both are present,
     * removal takes precedence.
     */
    internal val queue = Channel<Pair<String?, String?>>(Channel.UNLIMITED)
    /**
     * Written on the main thread in onStartCommand and read on IO threads during download, hence a
     * concurrent set.
     */
    internal val cancelled = ConcurrentHashMap.newKeySet<String>()
    /**
     * Passed to stopSelfResult, so the stop fails if a newer start id has been delivered since.
     */
    internal var lastStartId = 0

    private val dao by lazy { AnimaxDatabase.getDatabase(this).animeDao() }
    internal val store by lazy { OfflineStore(this) }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager::class.java)
                .createNotificationChannel(
                    NotificationChannel(
                        "offline",
                        "Downloads",
                        NotificationManager.IMPORTANCE_LOW
                    )
                )
        }
        // Notification id 4102 is reused by progress updates, so they replace this notification
        // rather than adding new ones.
        startForeground(4102, notification("Preparando download…"))
        scope.launch {
            // Rows left QUEUED or DOWNLOADING by a killed process are marked failed before new work starts.
            dao.failInterruptedDownloads()
            // Drop stored folders whose metadata can no longer be read.
            store.root.listFiles()
                ?.filter { it.isDirectory && it.name.matches(Regex("[a-f0-9]{64}")) }
                ?.forEach { folder ->
                    val hasMetadata = runCatching { store.metadata(folder.name, false) }.isSuccess
                    if (!hasMetadata) {
                        store.delete(folder.name)
                    }
                }
            // Items are handled strictly in order. The loop ends when the channel is closed in
            // onDestroy or the scope is cancelled.
            for ((episodeId, removeKey) in queue) {
                when {
                    removeKey != null -> {
                        store.delete(removeKey)
                        dao.deleteDownload(removeKey)
                        // The key is cleared only after deletion, so a later download with the
                        // same id is not treated as cancelled.
                        cancelled.remove(removeKey)
                    }

                    episodeId != null -> download(episodeId)
                }

                if (queue.isEmpty) {
                    withContext(Dispatchers.Main) {
                        // The emptiness check is repeated on the main thread, where onStartCommand
                        // also runs, so no intent can slip in between the check and the stop.
                        if (queue.isEmpty && stopSelfResult(lastStartId)) {
                            stopForeground(STOP_FOREGROUND_REMOVE)
                        }
                    }
                }
            }
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        lastStartId = startId
        // Only 64-character lowercase hex keys are accepted, the same pattern used by the startup
        // cleanup. Any other value is dropped.
        val removeKey = intent?.getStringExtra("remove")?.takeIf { it.matches(Regex("[a-f0-9]{64}")) }
        removeKey?.let(cancelled::add)
        // An intent with neither extra still enqueues a null pair. The loop skips it but still
        // runs the stop check. START_NOT_STICKY means the service is not recreated after being
        // killed; leftover rows are then handled by failInterruptedDownloads.
        queue.trySend(intent?.getStringExtra("episode") to removeKey)
        return START_NOT_STICKY
    }

    private fun notification(
        value: String,
        progress: Int? = null
    ): Notification {
        val open = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        return NotificationCompat.Builder(this, "offline")
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setContentTitle("Downloads ANIMAX")
            .setContentText(value)
            .setContentIntent(open)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .setProgress(100, progress ?: 0, progress == null)
            .build()
    }

    private suspend fun download(remoteId: String) {
        val episode = dao.episode(remoteId) ?: return
        val session = MobileSession(this)
        // Returns silently if the episode is unknown or no account is signed in.
        val ownerKey = session.email ?: session.userId ?: return
        // Hashing the owner key with the remote id gives each account its own folder and row for
        // the same episode.
        val id = OfflineStore.hash("$ownerKey:$remoteId")
        // Skips only when the row is COMPLETED and its metadata still reads; otherwise it
        // downloads again.
        dao.download(id)?.takeIf { it.status == DownloadStatus.COMPLETED }?.let {
            if (runCatching { store.metadata(id) }.isSuccess) return
        }

        val animeId = episode.animeId
        val entry = Download(
            id = id,
            animeId = animeId,
            episodeId = episode.id,
            localFilePath = File(store.directory(id), OfflineStore.hash("index") + ".dat").path,
            status = DownloadStatus.DOWNLOADING
        )
        // The row is saved as DOWNLOADING before any network work, so a killed process leaves a
        // row that startup marks failed.
        dao.insertDownload(entry)

        var owner: String? = null
        var meta: JSONObject? = null
        try {
            val repository = AnimeRepository(dao, this)
            val grant = repository.authorizeOffline(animeId)
            owner = grant.get("userId").asString
            // error throws IllegalStateException, so this message reaches the user through the
            // failure branch below.
            if (session.accessToken == null || session.userId != owner) error("Check failed.")
            val playback = repository.resolveEpisode(episode)
            // Clears partial files left by an earlier attempt before recreating the folder.
            store.delete(id)
            store.directory(id).mkdirs()
            store.key(id, true)
            val animeName = dao.title(animeId)?.title ?: "Vídeo ANIMAX"
            // Any label other than "Legendado" counts as dubbed.
            val dubbed = episode.audioLabel() != "Legendado"
            val progressMeta = JSONObject()
                .put("id", id)
                .put("owner", owner)
                .put("expires", grant.get("expiresAt").asLong)
                .put("title", animeName)
                .put("episode", episode.title)
                .put("audioLanguage", if (dubbed) "pt" else "ja")
                .put("textLanguage", if (dubbed) "" else "pt")
                .put(
                    "selection",
                    if (dubbed) "Dublado em português · conforme a fonte"
                    else "Áudio original · legenda da fonte em português"
                )
            // Keeping this object lets the failure branch save the title and owner alongside the
            // error.
            meta = progressMeta

            var lastUpdate = 0L
            val bundle = OfflineBundleDownloader(
                store = store,
                id = id,
                headers = playback.headers,
                maxHeight = grant.get("maxQuality")?.asString?.filter(Char::isDigit)?.toIntOrNull() ?: 720,
                subtitleLanguage = if (dubbed) null else "pt",
                audioLanguage = if (dubbed) "pt" else "ja",
                token = { session.accessToken },
                check = { sizeBytes, parts ->
                    if (id in cancelled || session.accessToken == null || session.userId != owner) {
                        error("Download cancelado ou conta desconectada.")
                    }
                    if (sizeBytes > 10L shl 30 || store.root.usableSpace <= (200L shl 20)) {
                        error("Espaço insuficiente para concluir este download.")
                    }
                    val now = System.currentTimeMillis()
                    if (now - lastUpdate > 1_200) {
                        lastUpdate = now
                        // This is integer division, so 5,500,000 bytes shows as 5 MB.
                        val megabytes = sizeBytes / 1_048_576
                        getSystemService(NotificationManager::class.java)
                            .notify(4102, notification("$megabytes MB salvos · $parts partes"))
                    }
                }
            ).download(playback.url)
            // Bundle values overwrite any progressMeta keys with the same name.
            bundle.keys().forEach { key -> progressMeta.put(key, bundle.get(key)) }
            // Checked again because a cancel or sign-out can arrive after the last check callback.
            if (id in cancelled || session.userId != owner || session.accessToken == null) error("Check failed.")
            store.saveMetadata(id, progressMeta)

            dao.insertDownload(entry.copy(status = DownloadStatus.COMPLETED, progress = 1f))
        } catch (failure: Exception) {
            // Partial files are removed on every failure.
            store.delete(id)
            // A cancelled download leaves no row and no failure record.
            if (id in cancelled) {
                dao.deleteDownload(id)
                return
            }
            // A 403 gets the plan message and any other HTTP error the sign-in message. State and
            // argument errors show their own text, capped at 220 characters, unless it mentions
            // "http".
            val message = when (failure) {
                is HttpException -> if (failure.code() == 403) "Seu plano ou este título não permite download." else "Não foi possível autorizar o download. Entre na conta e tente novamente."
                is IllegalStateException, is IllegalArgumentException -> failure.message
                    ?.takeUnless { it.contains("http", ignoreCase = true) }
                    ?.take(220)
                    ?: "Esta fonte não permite concluir o download."

                else -> "O download foi interrompido. Verifique a conexão e tente novamente."
            }
            // Wrapped so that a failed metadata write still lets the FAILED row be saved.
            runCatching {
                // Keep a metadata entry carrying the failure message.
                store.directory(id).mkdirs()
                store.key(id, true)
                store.saveMetadata(
                    id,
                    (meta ?: JSONObject()
                        .put("id", id)
                        .put("owner", session.userId.orEmpty())
                        .put("expires", 0))
                        .put("error", message)
                )
            }
            dao.insertDownload(entry.copy(status = DownloadStatus.FAILED))
        }
    }

    override fun onDestroy() {
        scope.cancel()
        // Closing the channel makes later trySend calls fail instead of queuing work no loop will
        // read.
        queue.close()
        super.onDestroy()
    }
}
