/*
 * Runs the native side of a video player page shown in a WebView. It tracks whether the current
 * URL is a player route, switches the hosting activity to a landscape, edge-to-edge fullscreen
 * with hidden system bars, and offers picture-in-picture with a play/pause action. Navigation
 * reaches it through navigationChanged, page events through a web message listener, and the PiP
 * button through a broadcast receiver, and all three update the shared playerRoute, fullscreen and
 * playing flags. Every fullscreen or route change ends in syncPage, which pushes the native flags
 * back into the page, while the lifecycle callbacks reapply fullscreen on resume and undo it on
 * destroy.
 */
package click.animax.mobile.ui

import android.app.PendingIntent
import android.app.PictureInPictureParams
import android.app.RemoteAction
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.graphics.drawable.Icon
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.Rational
import android.view.WindowManager
import android.webkit.WebView
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import click.animax.mobile.MainActivity

/**
 * onFullscreenChanged receives a callback that leaves fullscreen while fullscreen is on, and null
 * once it is off.
 */
internal class WebPlayerPresentation(
    private val web: WebView,
    private val onFullscreenChanged: ((() -> Unit)?) -> Unit,
) : DefaultLifecycleObserver {
    private var playerRoute = false
    private var fullscreen = false
    private var playing = false
    /**
     * Both saved values are captured only when fullscreen turns on, and cleared again when it
     * turns off.
     */
    private var originalOrientation: Int? = null
    private var originalCutoutMode: Int? = null
    /**
     * The action is prefixed with the package name, and the receiver is registered as not
     * exported, so only intents carrying this exact action reach the toggle.
     */
    private val pipAction = "${web.context.packageName}.PLAYER_PIP_TOGGLE"

    // Toggles playback of the page's video from the picture-in-picture action button.
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            // Once navigation has left the player route, PiP button presses do nothing.
            if (intent?.action != pipAction || !playerRoute) return
            web.evaluateJavascript("(()=>{const v=document.querySelector('video');if(v){if(v.paused)v.play().catch(()=>{});else v.pause();}})()", null)
        }
    }

    init {
        ContextCompat.registerReceiver(web.context, receiver, IntentFilter(pipAction), ContextCompat.RECEIVER_NOT_EXPORTED)
        (web.context.findActivity() as? LifecycleOwner)?.lifecycle?.addObserver(this)
        (web.context.findActivity() as? MainActivity)?.setPlayerPictureInPicture {
            // The callback reports whether PiP was entered, and it gives false off the player
            // route or while the video is paused.
            if (playerRoute && playing) {
                enterPictureInPicture()
            } else {
                false
            }
        }
        (web.context.findActivity() as? MainActivity)?.setPlayerPictureInPictureChanged { active ->
            web.evaluateJavascript("document.documentElement.toggleAttribute('data-animax-pip',$active)", null)
            // Leaving PiP reapplies fullscreen. Because fullscreen is already true, the saved
            // orientation and cutout mode are not overwritten.
            if (!active && playerRoute && fullscreen) setFullscreen(true)
        }

        // Without this feature the page cannot report events, so only navigation and the lifecycle
        // drive the state.
        if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
            WebViewCompat.addWebMessageListener(
                web,
                "AnimaxPlayer",
                setOf("https://www.streaming.example", "https://streaming.example"),
            ) { _, message, sourceOrigin, isMainFrame, _ ->
                val currentUri = web.url?.let(Uri::parse)
                // A message counts only if it comes from the top frame and both the sender origin
                // and the WebView's current URL pass the trusted check. A null URL fails that
                // check.
                if (!isMainFrame || !sourceOrigin.trusted || currentUri?.trusted != true) return@addWebMessageListener
                if (playerBackPath(currentUri.path.orEmpty()) == null) return@addWebMessageListener
                when (message.data) {
                    "paused" -> {
                        playing = false
                        // updatePip rebuilds the PiP action so its icon and label follow the new
                        // playing state.
                        updatePip()
                    }
                    "playing" -> {
                        playing = true
                        updatePip()
                    }
                    "enter-pip" -> enterPictureInPicture()
                    "mirror-settings" -> runCatching { web.context.findActivity()?.startActivity(Intent(Settings.ACTION_CAST_SETTINGS)) }
                    "enter-player" -> setFullscreen(true)
                    "exit-player" -> setFullscreen(false)
                }
            }
        }
    }

    override fun onResume(owner: LifecycleOwner) {
        web.onResume()
        val activity = web.context.findActivity() ?: return
        // While in PiP the window is left alone, and the PiP-changed callback restores fullscreen
        // on exit.
        if (Build.VERSION.SDK_INT >= 26 && activity.isInPictureInPictureMode) return
        if (playerRoute && fullscreen) setFullscreen(true)
    }

    override fun onDestroy(owner: LifecycleOwner) {
        owner.lifecycle.removeObserver(this)
        (web.context.findActivity() as? MainActivity)?.setPlayerPictureInPicture(null)
        (web.context.findActivity() as? MainActivity)?.setPlayerPictureInPictureChanged(null)
        // unregisterReceiver throws if the receiver is not registered, and runCatching absorbs
        // that.
        runCatching { web.context.unregisterReceiver(receiver) }
        // Puts the orientation, cutout mode and system bars back before the activity goes away.
        setFullscreen(false)
    }

    private fun enterPictureInPicture(): Boolean {
        val activity = web.context.findActivity() ?: return false
        // PiP needs API 26 and the device feature, and in any other case the method returns false
        // without trying.
        if (!playerRoute || Build.VERSION.SDK_INT < 26 || !activity.packageManager.hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)) return false
        // enterPictureInPictureMode throws when the activity cannot enter PiP, and that case
        // becomes false.
        return runCatching { activity.enterPictureInPictureMode(pipParams()) }.getOrDefault(false)
    }

    private fun pipParams(): PictureInPictureParams {
        val intent = Intent(pipAction).setPackage(web.context.packageName)
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent on every rebuild.
        val pending = PendingIntent.getBroadcast(web.context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        // The button names what a tap will do: Pausar while playing, Reproduzir while paused.
        val label = if (playing) "Pausar" else "Reproduzir"
        val icon = Icon.createWithResource(
            web.context,
            if (playing) android.R.drawable.ic_media_pause else android.R.drawable.ic_media_play,
        )
        return PictureInPictureParams.Builder()
            .setAspectRatio(Rational(16, 9))
            .setActions(listOf(RemoteAction(icon, label, label, pending)))
            .build()
    }

    private fun updatePip() {
        val activity = web.context.findActivity() ?: return
        // Outside PiP nothing is sent, because enterPictureInPicture builds fresh params anyway.
        if (Build.VERSION.SDK_INT >= 26 && activity.isInPictureInPictureMode) runCatching { activity.setPictureInPictureParams(pipParams()) }
    }

    fun navigationChanged(url: String) {
        val uri = runCatching { Uri.parse(url) }.getOrNull()
        val active = uri?.trusted == true && playerBackPath(uri.path.orEmpty()) != null
        // Only a change of route switches fullscreen, so moving from one player URL to another
        // keeps the current fullscreen choice.
        if (active != playerRoute) {
            playerRoute = active
            setFullscreen(active)
        }
        // syncPage runs on every navigation, so a newly loaded page receives the flags again.
        syncPage()
    }

    fun setFullscreen(enabled: Boolean) {
        val activity = web.context.findActivity() ?: return
        // Fullscreen can only be turned on from a player route, while turning it off always goes
        // ahead.
        if (enabled && !playerRoute) return
        // The original settings are saved only on the off-to-on step. Otherwise a repeated enable,
        // such as from onResume, would save the fullscreen values as the originals.
        if (enabled && !fullscreen) {
            originalOrientation = activity.requestedOrientation
            if (Build.VERSION.SDK_INT >= 28) {
                originalCutoutMode = activity.window.attributes.layoutInDisplayCutoutMode
            }
        }
        fullscreen = enabled
        val controller = WindowCompat.getInsetsController(activity.window, activity.window.decorView)
        if (enabled) {
            if (Build.VERSION.SDK_INT >= 28) activity.window.attributes = activity.window.attributes.apply {
                // API 30 and up uses ALWAYS and earlier versions use SHORT_EDGES, so the video can
                // draw into the cutout area.
                layoutInDisplayCutoutMode = if (Build.VERSION.SDK_INT >= 30) {
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
                } else {
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
                }
            }
            activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            // Hidden bars reappear briefly on a swipe and then hide again.
            controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            controller.hide(WindowInsetsCompat.Type.systemBars())
            onFullscreenChanged({ setFullscreen(false) })
        } else {
            if (Build.VERSION.SDK_INT >= 28) {
                originalCutoutMode?.let { mode ->
                    activity.window.attributes = activity.window.attributes.apply {
                        layoutInDisplayCutoutMode = mode
                    }
                }
            }
            originalCutoutMode = null
            // Orientation is restored only if a value was saved, so disabling without a prior
            // enable leaves it untouched.
            originalOrientation?.let { activity.requestedOrientation = it }
            originalOrientation = null
            controller.show(WindowInsetsCompat.Type.systemBars())
            onFullscreenChanged(null)
        }
        syncPage()
    }

    private fun syncPage() {
        val nativeFlag = if (fullscreen) "true" else "false"
        // Uses the same API and feature checks as enterPictureInPicture, so the page learns
        // whether native PiP is available.
        val supportsPip = Build.VERSION.SDK_INT >= 26 && web.context.packageManager.hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)
        runCatching {
            web.evaluateJavascript(
                "window.__animaxNativePipSupported=$supportsPip;window.__animaxNativeFullscreen=$nativeFlag;window.dispatchEvent(new Event('animax:fullscreenchange'));",
                null,
            )
        }
    }

    // Only the site's own hosts over HTTPS on the default port are accepted.
    private val Uri.trusted: Boolean
        get() = scheme == "https" && host in listOf("streaming.example", "www.streaming.example") && (port == -1 || port == 443)
}
