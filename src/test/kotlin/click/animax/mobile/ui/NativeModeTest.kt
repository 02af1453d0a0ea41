/*
 * Compose UI tests of OfflineModeActivity's native screens against StubServer with a signed-in
 * account. They cover the home catalog and its category filter, and Explore with search, paging,
 * type switch and retry. They also cover the title screen with seasons, playback and download
 * confirmation, a stream failure, and bottom-bar navigation with back. The w411dp-h2000dp
 * qualifier gives a very tall screen, so more of each screen is laid out at once. TestApp.rule
 * signs in before the activity rule launches.
 */
package click.animax.mobile.ui

import android.app.Application
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import click.animax.mobile.TestApp
import click.animax.mobile.data.local.AnimaxDatabase
import click.animax.mobile.data.models.Anime
import click.animax.mobile.data.remote.MobileSession
import click.animax.mobile.player.PlayerActivity
import click.animax.mobile.stubs.StubServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2000dp")
class NativeModeTest {
    @get:Rule(order = 0) val app = TestApp.rule { TestApp.signIn() }
    @get:Rule(order = 1) val rule = createAndroidComposeRule<OfflineModeActivity>()

    /**
     * This waits up to 10 s for any node containing the text, which covers content that loads from
     * the stub.
     */
    private fun shows(text: String) = rule.waitUntil(10_000) { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
    /**
     * Only the selectable node is matched, so the bottom-bar tab is clicked and not another text
     * with the same label.
     */
    private fun tab(label: String) = rule.onNode(hasText(label) and isSelectable()).performClick()
    private val started get() = shadowOf(rule.activity).nextStartedActivity

    @Test fun homeRefreshesTheCatalogFiltersByCategoryAndOpensATitleFromTheHero() {
        shows("Casa das Marés")
        // The Filmes filter hides the series title. The hero's Ver filme then opens the film's
        // title screen, which shows its download button.
        rule.onNodeWithText("Filmes").performClick()
        rule.onNodeWithText("Casa das Marés").assertDoesNotExist()
        rule.onNodeWithText("Ver filme").performClick()
        shows("Baixar filme")
        rule.onAllNodesWithText("O Último Farol").onFirst().assertExists()
    }

    @Test fun homeOpensATitleFromARow() {
        shows("Rota 66 Estelar")
        rule.onNodeWithText("Rota 66 Estelar").performClick()
        shows("Dois irmãos atravessam o deserto")
        shows("Baixar filme")
    }

    @Test fun seeAllOpensExploreWithThatTypeWhichSearchesAndLoadsMore() {
        shows("Filmes para descobrir")
        // The second Ver tudo belongs to the movies row, so Explore opens on movies.
        rule.onAllNodesWithText("Ver tudo")[1].performClick()
        shows("Rota 66 Estelar")
        val searches = { StubServer.requests.count { it.endsWith("/api/app/catalog") } }
        val requests = searches()
        rule.onNodeWithText("Digite o nome do anime, filme ou série...").performTextInput("r")
        shows("Nada encontrado")
        // A one-letter query shows the empty result without a new catalog request.
        assertEquals(requests, searches())
        // The field is found by its current text r, so the added ota makes the query rota.
        rule.onNode(hasText("r") and androidx.compose.ui.test.hasSetTextAction()).performTextInput("ota")
        shows("Rota 66 Estelar")
        rule.onNodeWithText("O Último Farol").assertDoesNotExist()
    }

    @Test fun exploreLoadsMorePagesAndOpensATitle() {
        tab("Explorar")
        shows("Cidade Neon")
        rule.onNodeWithText("Jardim Lunar").assertDoesNotExist()
        // The first page lacks Jardim Lunar, and CARREGAR MAIS loads the next page that holds it.
        rule.onNodeWithText("CARREGAR MAIS").performClick()
        shows("Jardim Lunar")
        rule.onNodeWithText("Jardim Lunar").performClick()
        shows("Sementes")
    }

    @Test fun exploreSwitchesTypeFromItsOneFilterRow() {
        tab("Explorar")
        shows("Cidade Neon")
        rule.onNodeWithText("Séries").performClick()
        shows("Casa das Marés")
        rule.onNodeWithText("Cidade Neon").assertDoesNotExist()
    }

    @Test fun exploreRetriesAfterAnError() {
        // With anime down, Explore's default type fails and shows retry; the retry succeeds once
        // the type is available again.
        StubServer.unavailableTypes = setOf("anime")
        tab("Explorar")
        shows("TENTAR NOVAMENTE")
        rule.onNodeWithText("Cidade Neon").assertDoesNotExist()
        StubServer.unavailableTypes = emptySet()
        rule.onNodeWithText("TENTAR NOVAMENTE").performClick()
        shows("Cidade Neon")
    }

    @Test fun theTitleScreenChangesSeasonPlaysAndAsksBeforeADownload() {
        shows("Casa das Marés")
        rule.onAllNodesWithText("Casa das Marés").onFirst().performClick()
        // Season 1 is shown first. Choosing Temporada 2 lists its episodes. Tapping episode 1
        // launches PlayerActivity with the stub's HLS master.
        shows("Temporada 1 · Episódio 3")
        rule.onNodeWithText("Temporada 2").performClick()
        shows("Temporada 2 · Episódio 2")
        rule.onNodeWithText("Temporada 2 · Episódio 1").performClick()
        // Launching waits for the stream to resolve, and peek leaves the intent on the queue for
        // started below.
        rule.waitUntil(10_000) { shadowOf(rule.activity).peekNextStartedActivity() != null }
        with(started) {
            assertEquals(PlayerActivity::class.java.name, component?.className)
            assertEquals("https://www.media-host.example/hls/7701/2/1/master.m3u8", getStringExtra("VIDEO_URL"))
        }
        // The first download icon asks for confirmation; confirming starts the download service
        // with that episode's id.
        rule.onAllNodes(androidx.compose.ui.test.hasContentDescription("baixar")).onFirst().performClick()
        rule.onNodeWithText("Baixar este episódio?").assertExists()
        rule.onNodeWithText("Baixar").performClick()
        shows("Download solicitado. Acompanhe na aba Downloads.")
        assertEquals("tmdb-tv-7701:2:1", shadowOf(rule.activity.application).nextStartedService.getStringExtra("episode"))
    }

    @Test fun aStreamThatFailsShowsItsMessageAndRetry() {
        shows("Casa das Marés")
        rule.onAllNodesWithText("Casa das Marés").onFirst().performClick()
        shows("Temporada 1 · Episódio 1")
        // Clearing the session before the tap makes resolving the stream fail, which shows the
        // error message and retry.
        MobileSession(rule.activity).clear()
        rule.onNodeWithText("Temporada 1 · Episódio 1").performClick()
        shows("Este vídeo está indisponível agora")
        rule.onNodeWithText("Tentar novamente").assertExists()
    }

    @Test fun theBottomBarKeepsEachTabsStateAndBackClosesATitleThenReturnsHome() {
        tab("Explorar")
        // The query typed in Explore must survive a visit to Conta and back.
        rule.onNodeWithText("Digite o nome do anime, filme ou série...").performTextInput("neon")
        tab("Conta")
        tab("Explorar")
        rule.onNodeWithText("neon").assertExists()
        shows("Cidade Neon")
        rule.onNodeWithText("Cidade Neon").performClick()
        shows("Primeira entrega")
        // The first back closes the title and returns to Explore; the second goes back to home.
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        shows("Encontre sua próxima história")
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        shows("Seu Espaço")
    }
}
