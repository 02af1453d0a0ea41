/*
 * Plays one video full screen with ExoPlayer, either an HTTPS stream or a downloaded resource
 * under the animax-offline scheme. onCreate checks the URL, reads offline metadata and builds a
 * Compose screen whose PlayerView and controls follow the observable controlsPlayer.
 * initializePlayer and releasePlayer create and tear down the player, and the lifecycle callbacks
 * call them at different points depending on API level: start/stop above 23, resume/pause at 23 or
 * below. Position and play-when-ready survive a release in fields, and survive activity recreation
 * through the saved bundle.
 */
package click.animax.mobile.player

import android.app.PictureInPictureParams
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Rational
import android.view.View
import android.view.WindowManager
import android.webkit.CookieManager
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import click.animax.mobile.download.OfflineDataSource
import click.animax.mobile.download.OfflineStore
import click.animax.mobile.ui.AnimaxTheme
import okhttp3.OkHttpClient
import org.json.JSONObject

class PlayerActivity : ComponentActivity() {
    private var offlineMetadata: JSONObject? = null
    private var player: ExoPlayer? = null
    private var playerView: PlayerView? = null
    private var position = 0L
    private var videoUrl: String? = null
    /**
     * Compose state, so setting it recomposes the screen and attaches the view and controls. The
     * plain player field drives the lifecycle checks. Both are set in initializePlayer and cleared
     * in releasePlayer.
     */
    private var controlsPlayer: ExoPlayer? by mutableStateOf(null)
    /**
     * Kept across release, so a video the user paused stays paused when the player is rebuilt.
     */
    private var shouldPlay = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        position = savedInstanceState?.getLong("position") ?: 0L
        videoUrl = intent.getStringExtra("VIDEO_URL")
        val uri = videoUrl?.let(Uri::parse)
        val isOffline = uri?.scheme == "animax-offline" && runCatching { OfflineStore(this).metadata(requireNotNull(uri.host)).let { !it.has("error") && it.getJSONObject("resources").has(uri.path.orEmpty().removePrefix("/")) } }.getOrDefault(false)

        // Only HTTPS streams and downloaded offline files are played
        if (uri == null || (uri.scheme != "https" && !isOffline)) {
            Toast.makeText(this, "Este vídeo não está disponível.", Toast.LENGTH_LONG).show()
            finish()
            return
        }

        // Kept only for the control labels. If the read fails it stays null and the labels fall
        // back to the intent title and default text.
        if (isOffline) offlineMetadata = runCatching { OfflineStore(this).metadata(requireNotNull(uri.host)) }.getOrNull()
        setContent {
            AnimaxTheme {
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
                    AndroidView(
                        factory = {
                            PlayerView(it).apply {
                                useController = false
                                resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
                                setShowBuffering(PlayerView.SHOW_BUFFERING_WHEN_PLAYING)
                                // The view may be built before or after a player exists. update
                                // re-syncs it on each recomposition and compares by reference, so
                                // the same player is not reassigned.
                                player = controlsPlayer
                                playerView = this
                            }
                        },
                        modifier = Modifier.fillMaxSize(),
                        update = {
                            playerView = it
                            if (it.player !== controlsPlayer) it.player = controlsPlayer
                        }
                    )
                    val activePlayer = controlsPlayer
                    // Controls appear only while a player exists. The title prefers the metadata
                    // title over the VIDEO_TITLE extra. An audioLanguage of "ja" gives the
                    // original-audio label; any other value gives the dubbed label.
                    if (activePlayer != null) OfflinePlayerControls(
                        player = activePlayer,
                        title = offlineMetadata?.optString("title").orEmpty().ifBlank { intent.getStringExtra("VIDEO_TITLE").orEmpty() },
                        episode = offlineMetadata?.optString("episode").orEmpty(),
                        audioLabel = if (offlineMetadata?.optString("audioLanguage") == "ja") "Áudio original" else "Dublado em português",
                        subtitleLabel = offlineMetadata?.optString("textLanguage").orEmpty().let { if (it.isBlank()) "Sem faixa separada · conforme a fonte" else "Legenda conforme a fonte" },
                        onBack = { finish() }
                    )
                }
            }
        }
        hideSystemUi()
    }

    private fun initializePlayer() {
        // Makes repeat calls no-ops, since both onStart and onResume may call this.
        if (isFinishing || player != null || videoUrl == null) return
        // As a network interceptor it sees every request, redirects included. Any incoming Cookie
        // header is dropped and is re-added only for the one host below.
        val httpClient = OkHttpClient.Builder().addNetworkInterceptor { chain ->
            val request = chain.request()
            val builder = request.newBuilder().removeHeader("Cookie")
            // Caller-supplied headers are only sent to the video's own host
            if (request.url.isHttps && request.url.host == Uri.parse(videoUrl).host) listOf(
                "User-Agent" to "VIDEO_USER_AGENT",
                "Origin" to "VIDEO_ORIGIN",
                "Referer" to "VIDEO_REFERER"
            ).forEach { (name, key) ->
                val value = intent.getStringExtra(key)?.takeIf { it.isNotBlank() && !it.contains('\r') && !it.contains('\n') }
                if (value != null) builder.header(name, value)
            }
            // WebView cookies for this site are attached only to HTTPS requests to that exact
            // host.
            if (request.url.host == "www.videoportal.example" && request.url.isHttps) {
                val videoCookies = CookieManager.getInstance().getCookie("https://www.videoportal.example")
                if (videoCookies != null) builder.header("Cookie", videoCookies)
            }
            chain.proceed(builder.build())
        }.build()
        val isOffline = Uri.parse(videoUrl).scheme == "animax-offline"
        // Offline reads get a new OfflineDataSource per source. Online reads wrap OkHttp in
        // DefaultDataSource.Factory, which still serves non-network schemes with its default
        // sources.
        val factory = if (isOffline) DataSource.Factory { OfflineDataSource(this) }
        else DefaultDataSource.Factory(this, OkHttpDataSource.Factory(httpClient))
        val exoPlayer = ExoPlayer.Builder(this).setMediaSourceFactory(DefaultMediaSourceFactory(factory)).build()
        // Assigning here triggers recomposition. playerView is also set directly in case the view
        // already exists.
        controlsPlayer = exoPlayer
        playerView?.player = exoPlayer
        exoPlayer.addListener(object : Player.Listener {
            override fun onPlayerError(error: PlaybackException) {
                Toast.makeText(this@PlayerActivity, "Não foi possível reproduzir. Verifique sua conexão ou escolha outro episódio.", Toast.LENGTH_LONG).show()
            }
        })
        val requestedUri = videoUrl!!
        val mediaItem = MediaItem.Builder().setUri(requestedUri)
        val metadata = if (isOffline) OfflineStore(this).metadata(requireNotNull(Uri.parse(videoUrl).host)) else null
        val mimeType = metadata?.getString("mime")
        metadata?.let {
            // Blank languages become null, which means no preference.
            exoPlayer.trackSelectionParameters = exoPlayer.trackSelectionParameters.buildUpon()
                .setPreferredAudioLanguage(it.optString("audioLanguage").takeIf { value -> value.isNotBlank() })
                .setPreferredTextLanguage(it.optString("textLanguage").takeIf { value -> value.isNotBlank() }).build()
        }
        if (mimeType?.contains("mpegurl", true) == true || requestedUri.contains("/api/videos/hls/") || Uri.parse(videoUrl).path.orEmpty().endsWith(".m3u8")) mediaItem.setMimeType(MimeTypes.APPLICATION_M3U8) else if (mimeType?.startsWith("video/") == true) mediaItem.setMimeType(mimeType)

        exoPlayer.setMediaItem(mediaItem.build())
        // The seek happens before prepare, so loading starts at the restored position instead of
        // at zero.
        exoPlayer.seekTo(position)
        exoPlayer.prepare()
        exoPlayer.playWhenReady = shouldPlay
        player = exoPlayer
    }

    private fun hideSystemUi() {
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
    }

    override fun onStart() {
        super.onStart()
        // Above API 23 the player is created at start, so it keeps playing while visible in
        // multi-window.
        if (Build.VERSION.SDK_INT > 23) initializePlayer()
    }

    override fun onResume() {
        super.onResume()
        hideSystemUi()
        // Also covers newer APIs when the player is still null after onStart.
        if (Build.VERSION.SDK_INT <= 23 || player == null) initializePlayer()
    }

    override fun onPause() {
        super.onPause()
        // Pauses unless in multi-window (API 24+) or picture-in-picture (API 26+), where the video
        // stays visible and should keep playing.
        if ((Build.VERSION.SDK_INT < 24 || !isInMultiWindowMode) && (Build.VERSION.SDK_INT < 26 || !isInPictureInPictureMode)) player?.pause()
        // At API 23 or below the player is released here, matching its creation in onResume.
        if (Build.VERSION.SDK_INT <= 23) releasePlayer()
    }

    override fun onStop() {
        super.onStop()
        if (Build.VERSION.SDK_INT > 23) releasePlayer()
    }

    override fun onDestroy() {
        // Safe to repeat after onStop, because releasePlayer leaves player null.
        releasePlayer()
        super.onDestroy()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // If the player is already released, the position captured at release is saved instead.
        outState.putLong("position", player?.currentPosition ?: position)
        super.onSaveInstanceState(outState)
    }

    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        // Picture-in-picture needs API 26 and is entered only while playing on a device that
        // supports it, at a fixed 16:9 ratio. runCatching swallows any failure to enter.
        if (Build.VERSION.SDK_INT < 26) return
        val activePlayer = player ?: return
        if (!activePlayer.isPlaying || !packageManager.hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)) return
        runCatching {
            enterPictureInPictureMode(PictureInPictureParams.Builder().setAspectRatio(Rational(16, 9)).build())
        }
    }

    override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean, newConfig: Configuration) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
        // The built-in controller stays off both in and out of picture-in-picture.
        playerView?.useController = false
    }

    private fun releasePlayer() {
        player?.let {
            // Captured before release so the next initializePlayer resumes at the same point and
            // with the same play state.
            position = it.currentPosition
            shouldPlay = it.playWhenReady
            playerView?.player = null
            it.release()
        }
        player = null
        // Nulling the Compose state removes the controls and detaches the view on recomposition.
        controlsPlayer = null
    }
}
