/*
 * Opens PlayerActivity through Robolectric ActivityControllers with the stub's MP4. It checks
 * https playback, position kept across stop and start and across recreation from saved state,
 * picture-in-picture when the user leaves, and refusal of other URLs. open builds the activity
 * with VIDEO_URL, from a saved Bundle when one is given. player reads the private field by
 * reflection and may be null. ready waits until the stream is ready or ended and asserts no player
 * error.
 */
package click.animax.mobile.player

import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import click.animax.mobile.TestApp
import click.animax.mobile.TestApp.await
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PlayerTest {
    private val movie = "https://www.media-host.example/media/movie.mp4"

    @Before fun setUp() = TestApp.start()

    private fun open(url: String, saved: Bundle? = null): ActivityController<PlayerActivity> =
        Robolectric.buildActivity(PlayerActivity::class.java, Intent(TestApp.context, PlayerActivity::class.java).putExtra("VIDEO_URL", url)).let { if (saved == null) it.setup() else it.setup(saved) }

    private fun player(controller: ActivityController<PlayerActivity>) =
        PlayerActivity::class.java.getDeclaredField("player").apply { isAccessible = true }.get(controller.get()) as ExoPlayer?

    private fun ready(controller: ActivityController<PlayerActivity>): ExoPlayer = player(controller)!!.also { player ->
        await("the stream") { player.playbackState == Player.STATE_READY || player.playbackState == Player.STATE_ENDED }
        assertNull(player.playerError)
    }

    @Test fun anHttpsStreamFromTheServerPlays() {
        val controller = open(movie)
        val player = ready(controller)
        assertTrue(player.playWhenReady)
        controller.pause().stop().destroy()
    }

    @Test fun thePositionSurvivesStopAndRecreation() {
        val controller = open(movie)
        // Pausing before the seek keeps the position at 1.5 s until the player is stopped.
        ready(controller).run { pause(); seekTo(1_500) }
        controller.pause().stop()
        // Stopping the activity releases the player, so the field reads null until it is started
        // again.
        assertNull(player(controller))
        controller.start().resume()
        // The upper bound 2000 allows playback to have run on to the end of the 2 s clip after the
        // restart.
        assertTrue(ready(controller).currentPosition in 1_500..2_000)
        val state = Bundle().also { controller.saveInstanceState(it) }
        controller.pause().stop().destroy()
        val again = open(movie, state)
        assertTrue(ready(again).currentPosition in 1_500..2_000)
        again.pause().stop().destroy()
    }

    @Test fun leavingWhilePlayingEntersPictureInPicture() {
        // The feature is switched on in the shadow package manager so the activity may enter
        // picture-in-picture.
        shadowOf(TestApp.context.packageManager).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true)
        val controller = open(movie)
        val player = ready(controller)
        await("playback") { player.isPlaying }
        controller.userLeaving()
        assertTrue(controller.get().isInPictureInPictureMode)
        controller.pause().stop().destroy()
    }

    @Test fun anyOtherUrlIsRefused() {
        // A plain http URL finishes the activity with the unavailable toast, and so does an
        // offline URI whose id has no stored download.
        val activity = open("http://www.media-host.example/media/movie.mp4").get()
        assertTrue(activity.isFinishing)
        assertEquals("Este vídeo não está disponível.", ShadowToast.getTextOfLatestToast())
        assertTrue(open("animax-offline://${"a".repeat(64)}/x").get().isFinishing)
    }
}
