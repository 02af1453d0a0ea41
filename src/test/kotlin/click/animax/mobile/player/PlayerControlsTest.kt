/*
 * Checks PlayerActivity's Compose controls against its real ExoPlayer playing the stub's short
 * MP4. The AndroidComposeTestRule wraps an ActivityScenarioRule that launches the activity by
 * class name with VIDEO_URL. Its lambda takes the activity out of the scenario so rule.activity
 * works. The test waits for playback, then uses pause and play, the slider, the seek buttons
 * picked by position and the speed setting, reading the player after each step.
 */
package click.animax.mobile.player

import android.content.Intent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.media3.exoplayer.ExoPlayer
import androidx.test.ext.junit.rules.ActivityScenarioRule
import click.animax.mobile.TestApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PlayerControlsTest {
    @get:Rule(order = 0) val app = TestApp.rule()
    @get:Rule(order = 1) val rule = AndroidComposeTestRule(
        ActivityScenarioRule<PlayerActivity>(Intent().setClassName("click.animax.mobile", PlayerActivity::class.java.name).putExtra("VIDEO_URL", "https://www.media-host.example/media/movie.mp4"))
    ) { scenarioRule -> var activity: PlayerActivity? = null; scenarioRule.scenario.onActivity { activity = it }; activity!! }

    @Test fun theControlsActOnThePlayer() {
        val player = PlayerActivity::class.java.getDeclaredField("player").apply { isAccessible = true }.get(rule.activity) as ExoPlayer
        // This waits up to 20 s for the clip to start playing before touching any control.
        rule.waitUntil(20_000) { player.isPlaying }
        // The controls mirror the player every 250 ms of the Compose clock.
        val poll = { rule.mainClock.advanceTimeBy(300) }
        poll()
        rule.onNodeWithContentDescription("Pausar").performClick()
        assertFalse(player.playWhenReady)
        poll()
        rule.onNodeWithContentDescription("Reproduzir").performClick()
        assertTrue(player.playWhenReady)
        rule.onNodeWithContentDescription("Pausar").performClick()
        // The slider's SetProgress action takes milliseconds, so 1500 puts the paused player at
        // 1.5 s.
        rule.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress)).performSemanticsAction(SemanticsActions.SetProgress) { it(1_500f) }
        assertEquals(1_500, player.currentPosition)
        // The buttons in order: back, -10 s, play/pause, +10 s, settings; seeks stay inside the 2 s clip.
        val buttons = rule.onAllNodes(hasClickAction())
        // Going back 10 s from 1.5 s is clamped to 0, and going forward 10 s stops near the 2 s
        // end.
        buttons[1].performClick()
        assertEquals(0, player.currentPosition)
        buttons[3].performClick()
        assertTrue(player.currentPosition in 1_900..2_000)
        buttons[4].performClick()
        rule.onNodeWithText("Configurações").assertExists()
        rule.onNodeWithText("1.5x").performClick()
        assertEquals(1.5f, player.playbackParameters.speed)
    }
}
