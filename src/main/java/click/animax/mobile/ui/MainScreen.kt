/*
 * Hosts the app's tabbed shell: a bottom bar switches between home, explore, downloads and
 * account, while a non-null anime id overlays the catalog screen on whichever tab is active.
 * Navigation state lives in saveable locals, so it survives configuration changes, and child
 * screens change it only through the callbacks passed to them. Playback is handed off to
 * PlayerActivity through an Intent that carries the video URL and, for catalog media, request
 * headers.
 */
package click.animax.mobile.ui

import android.content.Intent
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.PersonOutline
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import click.animax.mobile.player.PlayerActivity
import click.animax.mobile.ui.account.AccountScreen
import click.animax.mobile.ui.catalog.AnimeSearchScreen
import click.animax.mobile.ui.catalog.CatalogScreen
import click.animax.mobile.ui.downloads.DownloadsScreen
import click.animax.mobile.ui.home.HomeScreen

@Composable
fun MainScreen(initialTab: Int = 0) {
    val context = LocalContext.current
    // Clamping keeps the tab index within the four tabs, so 7 opens account (3) and -1 opens home
    // (0).
    var selected by rememberSaveable { mutableIntStateOf(initialTab.coerceIn(0, 3)) }
    // While this is non-null the catalog replaces the tab content. A tab click, back, or the
    // catalog's own back clears it.
    var animeId by rememberSaveable { mutableStateOf<String?>(null) }
    var exploreType by rememberSaveable { mutableStateOf("anime") }
    // Only ever incremented, so two explore requests in a row with the same type still produce a
    // new key value.
    var exploreRequest by rememberSaveable { mutableIntStateOf(0) }
    // Each tab's saveable state is kept under "tab-N", so returning to a tab restores it. The
    // catalog overlay sits outside this holder.
    val savedTabs = rememberSaveableStateHolder()
    // Labels and icons are matched by index, and that index is the tab number used by selected and
    // the when below, so both lists must stay in the same order.
    val labels = listOf("Início", "Explorar", "Downloads", "Conta")
    val icons = listOf(Icons.Default.Home, Icons.Default.Search, Icons.Default.Download, Icons.Default.PersonOutline)

    // Back first closes the catalog, then returns to home. On home with no catalog the handler is
    // disabled, so the system handles back.
    BackHandler(enabled = animeId != null || selected != 0) { if (animeId != null) animeId = null else selected = 0 }

    // The type is set before the counter is bumped, so the freshly keyed search screen starts with
    // the new type.
    val explore: (String) -> Unit = { type -> exploreType = type; exploreRequest += 1; selected = 1 }
    // Local files are played by URL only, with no header extras.
    val play: (String) -> Unit = { url -> context.startActivity(Intent(context, PlayerActivity::class.java).putExtra("VIDEO_URL", url)) }
    Scaffold(
        bottomBar = {
            NavigationBar(containerColor = AnimaxColors.Background, tonalElevation = 0.dp) {
                labels.forEachIndexed { i, label ->
                    NavigationBarItem(
                        selected = selected == i,
                        onClick = { selected = i; animeId = null },
                        icon = { Icon(icons[i], null) },
                        label = {
                            Text(
                                label,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                        },
                        colors = NavigationBarItemDefaults.colors(selectedIconColor = AnimaxColors.Cyan, selectedTextColor = AnimaxColors.Cyan, indicatorColor = AnimaxColors.Cyan.copy(alpha = 0.12f), unselectedIconColor = AnimaxColors.Muted, unselectedTextColor = AnimaxColors.Muted))
                }
            }
        },
        containerColor = AnimaxColors.Background,
        contentWindowInsets = WindowInsets.safeDrawing
    ) { padding ->
        Box(Modifier.fillMaxSize().padding(padding).consumeWindowInsets(padding)) {
            // Header lookups for keys the media lacks yield null, so those extras are stored as
            // null.
            animeId?.let { id ->
                CatalogScreen(id, { media -> context.startActivity(Intent(context, PlayerActivity::class.java).putExtra("VIDEO_URL", media.url).putExtra("VIDEO_USER_AGENT", media.headers["User-Agent"]).putExtra("VIDEO_ORIGIN", media.headers["Origin"]).putExtra("VIDEO_REFERER", media.headers["Referer"])) }, onBack = { animeId = null })
            } ?: savedTabs.SaveableStateProvider("tab-$selected") {
                // The else branch covers tab 3 and any other value.
                when (selected) {
                    0 -> HomeScreen(
                        onAnimeSelect = { animeId = it },
                        onExplore = { explore(it ?: "anime") },
                        onAccount = { selected = 3 },
                        onDownloads = { selected = 2 },
                    )
                    // Each explore request restarts the search screen with the requested type.
                    1 -> key(exploreRequest) {
                        AnimeSearchScreen(onAnimeSelect = { animeId = it }, initialType = exploreType)
                    }
                    // Exploring from downloads always opens the anime type.
                    2 -> DownloadsScreen(onPlayLocalFile = play, onExplore = { explore("anime") })
                    else -> AccountScreen(onBack = { selected = 0 })
                }
            }
        }
    }
}
