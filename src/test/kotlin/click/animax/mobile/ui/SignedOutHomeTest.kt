package click.animax.mobile.ui

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import click.animax.mobile.TestApp
import click.animax.mobile.data.local.AnimaxDatabase
import click.animax.mobile.data.models.Anime
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SignedOutHomeTest {
    @get:Rule(order = 0) val app = TestApp.rule()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<OfflineModeActivity>()

    private fun shows(text: String) = rule.waitUntil(10_000) { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    @Test fun signedOutHomeKeepsTheSavedCatalogWithTheErrorAndItsRetry() {
        // Signed out, the refresh is refused; the saved catalog comes from the database.
        runBlocking { AnimaxDatabase.getDatabase(rule.activity).animeDao().insertAnimes(listOf(Anime("animax-9", "Salvo Antes", "", "", "", "Animes", 9f, 2020))) }
        shows("Salvo Antes")
        shows("Sem conexão de rede. Tentando novamente…")
        rule.onNodeWithText("Tentar novamente").assertExists()
    }
}
