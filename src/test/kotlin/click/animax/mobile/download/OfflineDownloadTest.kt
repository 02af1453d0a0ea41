/*
 * Runs OfflineDownloadService in-process against the stub server and checks what ends up in
 * OfflineStore and the DAO. The cases are encrypted HLS and MP4 downloads, AES-128 HLS, a refused
 * plan, cancellation, removal and the clean-up on start. download signs in and refreshes the
 * title's episodes so the service can find the episode. It then starts the job and waits until the
 * row, whose id is OfflineStore.hash of user:episodeId, is COMPLETED or FAILED. playOffline builds
 * the offline URI from the stored root and waits for ExoPlayer to be ready or ended without error.
 */
package click.animax.mobile.download

import android.content.Intent
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import click.animax.mobile.TestApp
import click.animax.mobile.TestApp.await
import click.animax.mobile.data.local.AnimaxDatabase
import click.animax.mobile.data.models.DownloadStatus
import click.animax.mobile.player.PlayerActivity
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OfflineDownloadTest {
    private val dao get() = AnimaxDatabase.getDatabase(TestApp.context).animeDao()
    private val store get() = OfflineStore(TestApp.context)
    private lateinit var service: OfflineDownloadService

    @Before fun setUp() {
        TestApp.start()
        // The service object is created once per test and driven by calling onStartCommand
        // directly; the extra decides the job, with episode queueing a download and remove
        // deleting one.
        service = Robolectric.buildService(OfflineDownloadService::class.java).create().get()
    }

    private fun download(user: String, password: String, animeId: String, episodeId: String): String {
        TestApp.signIn(user, password)
        runBlocking { TestApp.repository().refreshEpisodes(animeId) }
        service.onStartCommand(Intent().putExtra("episode", episodeId), 0, 1)
        val id = OfflineStore.hash("$user:$episodeId")
        await("download to end") { runBlocking { dao.download(id) }?.status.let { it == DownloadStatus.COMPLETED || it == DownloadStatus.FAILED } }
        return id
    }

    private fun playOffline(id: String, check: (ExoPlayer) -> Unit = {}) {
        val url = OfflineStore.uri(id, store.metadata(id).getString("root"))
        val controller = Robolectric.buildActivity(PlayerActivity::class.java, Intent(TestApp.context, PlayerActivity::class.java).putExtra("VIDEO_URL", url)).setup()
        // The player field is private in PlayerActivity, so it is read through reflection.
        val player = PlayerActivity::class.java.getDeclaredField("player").apply { isAccessible = true }.get(controller.get()) as ExoPlayer
        await("offline playback") { player.playbackState == Player.STATE_READY || player.playbackState == Player.STATE_ENDED }
        assertNull(player.playerError)
        check(player)
        controller.pause().stop().destroy()
    }

    @Test fun hlsEpisodeDownloadsEncryptedPlaysOfflineAndIsRemoved() {
        val id = download("bruno@animax.example", "senha-bruno", "tmdb-tv-7701", "tmdb-tv-7701:1:2")
        assertEquals(DownloadStatus.COMPLETED, runBlocking { dao.download(id) }!!.status)
        val metadata = store.metadata(id)
        assertEquals("application/x-mpegURL", metadata.getString("mime"))
        assertEquals("u-pro", metadata.getString("owner"))
        // The kept variant is the best within the plan's 720p, with the Portuguese audio; the files are not plain.
        val master = File(store.directory(id), metadata.getString("root") + ".dat").readBytes()
        // The root playlist on disk must not hold the HLS header in the clear; only decrypting it
        // with the download's key shows the chosen variant.
        assertFalse(String(master).contains("EXTM3U"))
        val rootText = EncryptedFile.read(store.resource(id, metadata.getString("root")), store.key(id)).readBytes().decodeToString()
        assertTrue(rootText, rootText.contains("RESOLUTION=1280x720") && rootText.contains("LANGUAGE=\"por\"") && !rootText.contains("jpn"))
        playOffline(id)

        // Removal must delete the row and the folder, and afterwards store.key fails for that id,
        // so no key is left.
        service.onStartCommand(Intent().putExtra("remove", id), 0, 2)
        await("removal") { runBlocking { dao.download(id) } == null && !store.directory(id).exists() }
        assertTrue(runCatching { store.key(id) }.isFailure)
    }

    @Test fun anAes128HlsEpisodeDownloadsWithItsKeyAndPlaysOffline() {
        val id = download("bruno@animax.example", "senha-bruno", "tmdb-tv-7702", "tmdb-tv-7702:2:1")
        assertEquals(DownloadStatus.COMPLETED, runBlocking { dao.download(id) }!!.status)
        // The AES-128 stream's extra resource is stored with an octet-stream type in the metadata,
        // next to the playlists and segments.
        assertTrue(store.metadata(id).getJSONObject("resources").toString().contains("octet-stream"))
        playOffline(id)
    }

    @Test fun mp4MovieDownloadsAndPlaysOfflineFromAnyPosition() {
        val id = download("bruno@animax.example", "senha-bruno", "tmdb-movie-5501", "tmdb-movie-5501:movie:0")
        assertEquals("video/mp4", store.metadata(id).getString("mime"))
        playOffline(id) { player ->
            player.seekTo(1_000)
            await("seek") { !player.isLoading && player.playbackState != Player.STATE_BUFFERING }
            assertNull(player.playerError)
            assertTrue(player.currentPosition >= 1_000 || player.playbackState == Player.STATE_ENDED)
        }
    }

    @Test fun encryptedFileReadsFromAnyPosition() {
        val file = File(TestApp.context.cacheDir, "x.dat")
        val key = store.key("test", true)
        val bytes = ByteArray(100_000) { (it * 31).toByte() }
        assertEquals(100_000L, EncryptedFile.write(file, key, bytes.inputStream()) {})
        // The positions are the start, both sides of 16, a middle point and the last byte; at
        // 99999 only one byte remains, so take(40) compares a single byte.
        listOf(0L, 15L, 16L, 33_333L, 99_999L).forEach { position ->
            assertEquals(bytes.drop(position.toInt()).take(40), EncryptedFile.read(file, key, position).readBytes().take(40).toList())
        }
    }

    @Test fun aPlanWithoutDownloadsEndsFailedWithItsMessage() {
        // Ana's plan does not allow downloads, so the row ends FAILED and the message is kept in
        // the metadata.
        val id = download("ana@animax.example", "senha-ana", "tmdb-movie-5501", "tmdb-movie-5501:movie:0")
        assertEquals(DownloadStatus.FAILED, runBlocking { dao.download(id) }!!.status)
        assertEquals("Seu plano ou este título não permite download.", store.metadata(id, false).getString("error"))
    }

    @Test fun aCancelledDownloadLeavesNoRow() {
        TestApp.signIn()
        runBlocking { TestApp.repository().refreshEpisodes("tmdb-movie-5501") }
        val id = OfflineStore.hash("bruno@animax.example:tmdb-movie-5501:movie:0")
        // The remove follows the queueing at once. The test waits until the queue is empty and the
        // id has left cancelled, and then expects neither a row nor a folder.
        service.onStartCommand(Intent().putExtra("episode", "tmdb-movie-5501:movie:0"), 0, 1)
        service.onStartCommand(Intent().putExtra("remove", id), 0, 2)
        await("the queue to empty") { service.queue.isEmpty && id !in service.cancelled }
        assertNull(runBlocking { dao.download(id) })
        assertFalse(store.directory(id).exists())
    }

    @Test fun startMarksInterruptedRowsFailedAndDropsUnreadableFolders() {
        runBlocking { dao.insertDownload(click.animax.mobile.data.models.Download("r", "t", "e", "", DownloadStatus.DOWNLOADING)) }
        // An empty folder with a 64-character name and no metadata is left, together with a
        // DOWNLOADING row; creating a new service alone must fail the row and delete the folder.
        val stale = store.directory("a".repeat(64)).apply { mkdirs() }
        Robolectric.buildService(OfflineDownloadService::class.java).create()
        await("clean-up") { !stale.exists() && runBlocking { dao.download("r") }?.status == DownloadStatus.FAILED }
    }
}
