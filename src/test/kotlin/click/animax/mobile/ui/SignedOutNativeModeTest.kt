package click.animax.mobile.ui

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import click.animax.mobile.TestApp
import click.animax.mobile.data.local.AnimaxDatabase
import click.animax.mobile.data.models.Download
import click.animax.mobile.data.models.DownloadStatus
import click.animax.mobile.download.OfflineStore
import click.animax.mobile.player.PlayerActivity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2000dp")
class SignedOutNativeModeTest {
    @get:Rule(order = 0) val app = TestApp.rule()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<OfflineModeActivity>()

    private fun shows(text: String) = rule.waitUntil(10_000) { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
    private fun tab(label: String) = rule.onNode(hasText(label) and isSelectable()).performClick()
    private fun type(label: String, text: String) = rule.onNodeWithText(label).performTextInput(text)
    private val dao get() = AnimaxDatabase.getDatabase(rule.activity).animeDao()

    @Test fun accountSignsInShowsTheProfileAndSignsOut() {
        tab("Conta")
        type("E-mail", "bruno@animax.example")
        type("Senha", "errada")
        rule.onNodeWithText("Entrar no ANIMAX").performClick()
        shows("E-mail ou senha incorretos.")
        rule.onNode(hasContentDescription("Mostrar senha")).performClick()
        rule.onNode(hasContentDescription("Ocultar senha")).assertExists()
        rule.onNode(hasText("Senha") and androidx.compose.ui.test.hasSetTextAction()).performTextReplacement("senha-bruno")
        rule.onNodeWithText("Entrar no ANIMAX").performClick()
        shows("Bruno Pro")
        rule.onNodeWithText("bruno@animax.example").assertExists()
        rule.onNodeWithText("ANIMAX Pro").assertExists()
        rule.onNodeWithText("Sair da conta").performClick()
        shows("Entre na sua conta")
        assertTrue(!TestApp.repository().isLoggedIn())
    }

    @Test fun aTwoFactorAccountIsAskedForItsCode() {
        tab("Conta")
        type("E-mail", "carla@animax.example")
        type("Senha", "senha-carla")
        rule.onNodeWithText("Entrar no ANIMAX").performClick()
        shows("Confirmar código")
        type("Código", "000 000")
        rule.onNodeWithText("Confirmar código").performClick()
        shows("Código inválido ou expirado.")
        rule.onNodeWithText("Cancelar").performClick()
        shows("Entrar no ANIMAX")
        rule.onNodeWithText("Entrar no ANIMAX").performClick()
        shows("Confirmar código")
        type("Código", "482913")
        rule.onNodeWithText("Confirmar código").performClick()
        shows("Carla Dupla")
    }

    @Test fun downloadsShowTheAccountsOwnWithTheirStatesActionsAndEmptyStates() {
        tab("Downloads")
        shows("Entre na aba Conta para ver e baixar seus episódios.")
        TestApp.signIn()
        // Another account's download leaves this one's list empty.
        runBlocking { dao.insertDownload(Download(OfflineStore.hash("ana@animax.example:x"), "t", "x", "", DownloadStatus.COMPLETED)) }
        tab("Início")
        tab("Downloads")
        shows("Baixe episódios e filmes para assistir sem internet.")
        val done = OfflineStore.hash("bruno@animax.example:tmdb-movie-5501:movie:0")
        val failed = OfflineStore.hash("bruno@animax.example:tmdb-movie-5502:movie:0")
        // A finished download as the service leaves it: its row and its metadata, with the account's grant.
        val store = OfflineStore(rule.activity)
        store.key(done, true)
        store.saveMetadata(done, org.json.JSONObject().put("owner", "u-pro").put("expires", System.currentTimeMillis() + 60_000).put("root", "r").put("bytes", 3L shl 20))
        runBlocking {
            dao.insertDownload(Download(done, "tmdb-movie-5501", "tmdb-movie-5501:movie:0", "", DownloadStatus.COMPLETED, 1f))
            dao.insertDownload(Download(failed, "tmdb-movie-5502", "tmdb-movie-5502:movie:0", "", DownloadStatus.FAILED))
        }
        tab("Início")
        tab("Downloads")
        shows("Disponível offline · 3 MB")
        assertEquals(2, rule.onAllNodes(hasContentDescription("Remover")).fetchSemanticsNodes().size)
        rule.onNodeWithText("Assistir offline").performClick()
        with(shadowOf(rule.activity).nextStartedActivity) {
            assertEquals(PlayerActivity::class.java.name, component?.className)
            assertTrue(getStringExtra("VIDEO_URL")!!.startsWith("animax-offline://$done/"))
        }
        shows("Download interrompido. Tente novamente.")
        val services = shadowOf(rule.activity.application)
        while (services.nextStartedService != null) Unit
        rule.onNodeWithText("Baixar novamente").performClick()
        assertEquals("tmdb-movie-5502:movie:0", services.nextStartedService.getStringExtra("episode"))
        rule.onAllNodes(hasContentDescription("Remover")).onFirst().performClick()
        rule.onNodeWithText("Remover").performClick()
        assertTrue(services.nextStartedService.getStringExtra("remove") in listOf(done, failed))
    }
}
