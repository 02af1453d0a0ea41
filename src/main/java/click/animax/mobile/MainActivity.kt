/*
 * Hosts the Compose web screen in an edge-to-edge window, opens OfflineModeActivity with the
 * requested start tab, and completes a Google sign-in when the activity receives the return URI.
 * Picture-in-picture is handled through two optional callbacks set from outside: leaving the app
 * asks the first callback to enter it, and mode changes are passed to the second. A successful
 * login bumps a Compose state counter, which recomposes the screen with the new value.
 */
package click.animax.mobile

import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toArgb
import androidx.core.view.WindowCompat
import click.animax.mobile.data.remote.GoogleSignInBridge
import click.animax.mobile.ui.AnimaxColors
import click.animax.mobile.ui.AnimaxTheme
import click.animax.mobile.ui.AnimaxWebScreen
import click.animax.mobile.ui.OfflineModeActivity

class MainActivity : ComponentActivity() {
    private val googleAuth by lazy { GoogleSignInBridge(this) }
    /**
     * Incremented after each successful Google return, for example from 0 to 1 after the first
     * login. Because it is Compose state read inside setContent, each change recomposes
     * AnimaxWebScreen with the new value.
     */
    private var googleLoginVersion by mutableStateOf(0)
    /** Registered by WebPlayerPresentation on a player page: enters picture-in-picture, true when it did. */
    private var playerPictureInPicture: (() -> Boolean)? = null
    /**
     * Told true on entering picture-in-picture and false on leaving it. While null, the event is
     * simply dropped.
     */
    private var playerPictureInPictureChanged: ((Boolean) -> Unit)? = null

    fun setPlayerPictureInPicture(callback: (() -> Boolean)?) { playerPictureInPicture = callback }

    fun setPlayerPictureInPictureChanged(callback: ((Boolean) -> Unit)?) { playerPictureInPictureChanged = callback }

    /**
     * Runs when the user leaves the activity, for example by pressing Home. The registered
     * callback decides whether to enter picture-in-picture, and its Boolean result is ignored
     * here.
     */
    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        playerPictureInPicture?.invoke()
    }

    override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean, newConfig: Configuration) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
        playerPictureInPictureChanged?.invoke(isInPictureInPictureMode)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Content draws behind the system bars. Light appearance is turned off, so the bar icons
        // stay light over the transparent status bar and the dark navigation bar.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.statusBarColor = Color.TRANSPARENT
        window.navigationBarColor = AnimaxColors.Background.toArgb()
        WindowCompat.getInsetsController(window, window.decorView).apply {
            isAppearanceLightStatusBars = false
            isAppearanceLightNavigationBars = false
        }

        setContent {
            AnimaxTheme {
                Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
                    AnimaxWebScreen(
                        googleLoginVersion = googleLoginVersion,
                        onOpenNativeMode = { tab ->
                            startActivity(Intent(this, OfflineModeActivity::class.java).putExtra("START_TAB", tab))
                        }
                    )
                }
            }
        }
        // The launching intent is checked after the content is set, so a cold start straight from
        // the sign-in return still finishes the login.
        handleGoogleReturn(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes getIntent() return this newest intent instead of the one that first
        // started the activity.
        setIntent(intent)
        handleGoogleReturn(intent)
    }

    private fun handleGoogleReturn(intent: Intent?) {
        val data = intent?.data ?: return
        if (!googleAuth.accepts(data)) return
        // The URI is cleared from this intent before finishing, so any later check of the same
        // intent object no longer matches.
        intent.data = null
        // The result arrives through a callback. Both the counter bump and the Toast are posted
        // with runOnUiThread, and a null failure message falls back to the fixed text.
        googleAuth.finish(data) { success, message ->
            runOnUiThread {
                if (success) googleLoginVersion++ else Toast.makeText(this, message ?: "Não foi possível concluir o login Google. Tente novamente pelo aplicativo.", Toast.LENGTH_LONG).show()
            }
        }
    }
}
