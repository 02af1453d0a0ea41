/*
 * Renders the home tab of the catalog. HomeScreen collects the catalog, error and loading flows
 * from HomeViewModel, asks for a refresh once, and hands plain values to HomeContent. HomeContent
 * filters the catalog by the selected tab and picks a featured title. It then lays out one lazy
 * column: the header, the tabs, the loading, error and empty states, the hero, one row per
 * category, and a quick-access footer. The private composables below each draw one of those
 * pieces, and their callbacks lead back to the navigation lambdas passed into HomeScreen.
 */
package click.animax.mobile.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.PersonOutline
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import click.animax.mobile.data.models.Anime
import click.animax.mobile.ui.AnimaxColors
import click.animax.mobile.ui.CategoryFilters
import click.animax.mobile.ui.PosterCard

@Composable
fun HomeScreen(
    onAnimeSelect: (String) -> Unit,
    onExplore: (String?) -> Unit,
    onAccount: () -> Unit,
    onDownloads: () -> Unit,
    modifier: Modifier = Modifier,
    viewModel: HomeViewModel = viewModel(),
) {
    // Each flow is collected as Compose state, so any new emission recomposes HomeContent with the
    // current values.
    val catalog by viewModel.catalog.collectAsState()
    val error by viewModel.error.collectAsState()
    val loading by viewModel.loading.collectAsState()

    // Keyed on Unit, so it runs when HomeScreen enters composition and not again on later
    // recompositions.
    LaunchedEffect(Unit) { viewModel.refreshIfNeeded() }

    // Passing refresh as a method reference keeps HomeContent free of the view model, so it can be
    // driven by plain values alone.
    HomeContent(
        catalog,
        loading,
        error,
        onAnimeSelect,
        onExplore,
        onAccount,
        onDownloads,
        viewModel::refresh,
        modifier,
    )
}

@Composable
fun HomeContent(
    catalog: List<Anime>,
    loading: Boolean,
    error: String?,
    onAnimeSelect: (String) -> Unit,
    onExplore: (String?) -> Unit,
    onAccount: () -> Unit,
    onDownloads: () -> Unit,
    onRefresh: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Saved across configuration changes so the chosen tab is kept; "Tudo" is the sentinel that
    // disables filtering.
    var category by rememberSaveable { mutableStateOf("Tudo") }

    // Recomputed only when the catalog or the tab changes; with "Filmes" selected only items whose
    // category equals "Filmes" survive, while "Tudo" keeps the whole list.
    val filtered = remember(catalog, category) {
        catalog.filter { category == "Tudo" || it.category == category }
    }
    // Prefers the first title with a non-blank banner and falls back to the first title at all; it
    // is null when nothing passes the filter, which hides the hero.
    val featured = remember(filtered) { filtered.firstOrNull { it.bannerUrl.isNotBlank() } ?: filtered.firstOrNull() }

    // Hero height follows the screen height and grows with the font scale
    // so larger text still fits.
    val configuration = LocalConfiguration.current
    // For an 800dp-tall screen at font scale 1.3: 800 × 0.47 = 376dp, inside the 290–390 clamp,
    // plus 0.3 × 120 = 36dp, giving 412dp; font scales at or below 1 add nothing, and the extra is
    // capped at 96dp.
    val heroHeight = (configuration.screenHeightDp * 0.47f).dp.coerceIn(290.dp, 390.dp) +
        ((configuration.fontScale - 1f).coerceIn(0f, 0.8f) * 120).dp
    // A 400dp-wide screen gives 120dp posters; a 300dp screen gives 90dp, which the clamp raises
    // to 104dp.
    val posterWidth = (LocalConfiguration.current.screenWidthDp * 0.3f).dp.coerceIn(104.dp, 144.dp)

    LazyColumn(
        modifier = modifier.fillMaxSize().background(AnimaxColors.background),
        contentPadding = PaddingValues(bottom = 24.dp),
    ) {
        // Search opens with the type of the current tab; "Tudo" falls through categoryType's else
        // branch to "anime".
        item("header") { HomeHeader(onExplore = { onExplore(categoryType(category)) }, onAccount = onAccount) }
        item("categories") { CategoryTabs(category, onSelect = { category = it }) }
        // The thin bar appears only while existing content is being refreshed; a first load with
        // nothing to show gets the skeleton instead.
        if (loading && catalog.isNotEmpty()) {
            item("refreshing") { LinearProgressIndicator(Modifier.fillMaxWidth(), color = AnimaxColors.accent, trackColor = AnimaxColors.surface) }
        }
        if (error != null) {
            item("error") {
                Column(
                    Modifier.fillMaxWidth().padding(horizontal = 24.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    Text("Sem conexão de rede. Tentando novamente…", color = AnimaxColors.muted, fontSize = 12.sp)
                    // Disabled while loading, so a retry cannot start a second refresh on top of
                    // one already running.
                    Button(
                        onClick = onRefresh,
                        enabled = !loading,
                        colors = ButtonDefaults.buttonColors(containerColor = AnimaxColors.violet),
                        shape = RoundedCornerShape(14.dp),
                    ) { Text("Tentar novamente") }
                }
            }
        }
        // The skeleton and the hero never appear together, because an empty catalog leaves
        // featured null.
        if (loading && catalog.isEmpty()) item("skeleton") { SkeletonHero(heroHeight) }
        if (featured != null) item("featured") { with(HeroItem(heroHeight.value, featured, onAnimeSelect)) { Content() } }
        // The empty message is held back while loading or while an error is shown, so it does not
        // compete with the skeleton or the error panel; it also appears when the selected tab
        // simply has no titles.
        if (!loading && filtered.isEmpty() && error == null) {
            item("empty") { Column(Modifier.fillMaxWidth().padding(32.dp), horizontalAlignment = Alignment.CenterHorizontally) { Text("Nenhum conteúdo disponível no momento", fontWeight = FontWeight.SemiBold) } }
        }
        // Categories that get a home row, in display order.
        listOf(
            "Animes" to "Animes em destaque",
            "Filmes" to "Filmes para descobrir",
            "Séries" to "Séries para maratonar",
        ).forEach { (category, subtitle) ->
            val items = filtered.filter { it.category == category }
            // These rows draw from filtered, so on the "Filmes" tab only the Filmes row remains; a
            // category with no titles adds neither a heading nor a row. The loop variable shadows
            // the selected-tab state here.
            if (items.isNotEmpty()) {
                // SectionItem receives the display label, such as "Séries", not the type string
                // that categoryType produces.
                item("heading-$category") { with(SectionItem(subtitle, onExplore, category)) { Content() } }
                item("row-$category") { AnimeRow(items, onAnimeSelect, posterWidth) }
            }
        }
        // "Seu Espaço" is the entry point to downloads and the account.
        item("your-space") { YourSpaceSection(onDownloads = onDownloads, onAccount = onAccount) }
    }
}

/**
 * Item type passed to onExplore for a home row's category label.
 */
internal fun categoryType(category: String): String = when (category) {
    "Filmes" -> "movie"
    "Séries" -> "series"
    else -> "anime"
}

/**
 * The opt-in covers the clickable Surface overload used below.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun QuickAccess(
    title: String,
    detail: String,
    icon: ImageVector,
    onClick: () -> Unit,
    modifier: Modifier,
) {
    Surface(
        onClick = onClick,
        modifier = modifier,
        shape = RoundedCornerShape(16.dp),
        color = AnimaxColors.surface,
    ) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // There is no description because the title text right below already labels the card.
            Icon(icon, contentDescription = null, tint = AnimaxColors.violet)
            Text(title, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            Text(detail, color = AnimaxColors.muted, fontSize = 11.sp)
        }
    }
}

@Composable
private fun HomeHeader(onExplore: () -> Unit, onAccount: () -> Unit) {
    // The end padding is smaller than the start padding because the icon buttons bring their own
    // touch area.
    Row(Modifier.fillMaxWidth().padding(start = 16.dp, top = 12.dp, end = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        // The weight pushes both icon buttons to the trailing edge.
        Text("ANIMAX", Modifier.weight(1f), color = AnimaxColors.cyan, fontSize = 22.sp, fontWeight = FontWeight.Black)
        IconButton(onClick = onExplore) { Icon(Icons.Default.Search, "Explorar") }
        IconButton(onClick = onAccount) { Icon(Icons.Default.PersonOutline, "Conta") }
    }
}

@Composable
private fun CategoryTabs(category: String, onSelect: (String) -> Unit) {
    // These labels must match the Anime.category values compared in HomeContent, and "Tudo" must
    // match its no-filter sentinel.
    CategoryFilters(category, onSelect, listOf("Tudo", "Animes", "Filmes", "Séries"))
}

@Composable
private fun SkeletonHero(height: Dp) {
    // The placeholder has the same height as the hero, so the list does not jump when the real
    // content arrives.
    Surface(Modifier.padding(horizontal = 16.dp, vertical = 12.dp).fillMaxWidth().height(height), shape = RoundedCornerShape(24.dp), color = AnimaxColors.surface) {}
}

@Composable
private fun AnimeRow(items: List<Anime>, onAnimeSelect: (String) -> Unit, posterWidth: Dp) {
    LazyRow(contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        // Keys from AnimeIdSelector let the row keep each poster's identity when the list changes.
        items(items, key = AnimeIdSelector) { anime -> PosterCard(anime, { onAnimeSelect(anime.id) }, Modifier.width(posterWidth)) }
    }
}

@Composable
private fun YourSpaceSection(onDownloads: () -> Unit, onAccount: () -> Unit) {
    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text("Seu Espaço", fontSize = 18.sp, fontWeight = FontWeight.Bold)
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // Equal weights split the row evenly between the two cards, whatever their text
            // length.
            QuickAccess("Downloads", "Assista sem internet", Icons.Default.Download, onDownloads, Modifier.weight(1f))
            QuickAccess("Conta", "Perfil e plano", Icons.Default.PersonOutline, onAccount, Modifier.weight(1f))
        }
    }
}

/** The hero's badge: the title's category and year. */
@Composable
internal fun HeroBadge(anime: Anime) {
    // Category and year are joined by " · "; a releaseYear of 0 or less is dropped, leaving only
    // the category.
    Text(
        listOfNotNull(anime.category, anime.releaseYear.takeIf { it > 0 }?.toString()).joinToString(" · "),
        Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
        color = AnimaxColors.cyan,
        fontSize = 11.sp,
        fontWeight = FontWeight.Bold,
    )
}
