/*
 * Shows a searchable, filterable catalog grid that loads results page by page. The query and type
 * state drive a debounced LaunchedEffect, which calls loadCatalog to fetch page 1, while the retry
 * and load-more buttons call it directly. loadCatalog writes to the shared state: rows, page,
 * hasMore, loading and error. A generation counter is increased on each new search, and any
 * request started under an older value is ignored.
 */
package click.animax.mobile.ui.catalog

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import click.animax.mobile.data.local.AnimaxDatabase
import click.animax.mobile.data.models.Anime
import click.animax.mobile.data.repository.AnimeRepository
import click.animax.mobile.ui.AnimaxColors
import click.animax.mobile.ui.CategoryFilters
import coil.compose.AsyncImage
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * onAnimeSelect receives the id of the tapped item. initialType is only the starting type key,
 * because later changes are kept in saveable state.
 */
@Composable
fun AnimeSearchScreen(
    onAnimeSelect: (String) -> Unit,
    initialType: String = "anime",
) {
    val context = LocalContext.current
    val focusManager = LocalFocusManager.current
    // The repository is remembered, so it is built once while this screen stays in composition.
    val repository = remember {
        AnimeRepository(AnimaxDatabase.getDatabase(context).animeDao(), context)
    }
    val scope = rememberCoroutineScope()
    // query and type survive recreation through rememberSaveable, but the result state below does
    // not. On recreation the effect reruns and reloads page 1.
    var query by rememberSaveable { mutableStateOf("") }
    var type by rememberSaveable { mutableStateOf(initialType) }
    var rows by remember { mutableStateOf<List<Anime>>(emptyList()) }
    var page by remember { mutableIntStateOf(1) }
    var hasMore by remember { mutableStateOf(false) }
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    // Each search bumps this value. loadCatalog compares the value it was started with against
    // this one before touching rows, error or loading.
    var generation by remember { mutableIntStateOf(0) }

    // Page 1 replaces rows. Later pages are appended and deduplicated by id, so an id returned on
    // both page 1 and page 2 shows up only once.
    suspend fun loadCatalog(pageNumber: Int, requestQuery: String, requestType: String, requestGeneration: Int) {
        loading = true
        error = null
        try {
            val result = repository.searchCatalog(requestQuery, pageNumber, requestType)
            // The results are dropped if a newer search started while this request was waiting.
            // That search now owns the screen state.
            if (requestGeneration != generation) return
            rows = if (pageNumber == 1) result.animes else (rows + result.animes).distinctBy { it.id }
            page = pageNumber
            hasMore = result.hasMore
        } catch (cancelled: CancellationException) {
            // Cancellation must propagate to the caller.
            throw cancelled
        } catch (e: Exception) {
            // A failure is shown only if it belongs to the current search, so a stale error cannot
            // cover newer results.
            if (requestGeneration == generation) {
                error = "Não foi possível carregar o catálogo. Confira a conexão e se sua conta está conectada."
            }
        } finally {
            // Only the current search clears loading. Otherwise a stale request that finishes late
            // would hide the progress bar of a newer one.
            if (requestGeneration == generation) loading = false
        }
    }

    // Changing type or query restarts this effect, and the previous run is cancelled during its
    // delay or its load. The catch in loadCatalog rethrows that cancellation.
    LaunchedEffect(type, query) {
        // Incrementing here marks all earlier requests as stale before the new one even starts.
        val requestGeneration = ++generation
        loading = true
        error = null
        hasMore = false
        // Non-blank queries wait 350 ms as a debounce. If the user types "nar" and then "naru"
        // within that time, only "naru" is requested. A blank query loads immediately.
        delay(if (query.isBlank()) 0 else 350)
        // A trimmed one-character query makes no request and clears the rows. Because loading
        // becomes false with no rows and no error, the "nothing found" item appears.
        if (query.trim().length == 1) {
            rows = emptyList()
            loading = false
        } else {
            loadCatalog(1, query.trim(), type, requestGeneration)
        }
    }

    // Keys are the values sent to the repository, and values are the labels CategoryFilters shows.
    val types = mapOf("anime" to "Animes", "movie" to "Filmes", "series" to "Séries")
    Column(modifier = Modifier.fillMaxSize()) {
        Column(
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 16.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Text("Encontre sua próxima história", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
            Text("Animes, filmes e séries. Do seu jeito.", style = MaterialTheme.typography.bodySmall, color = AnimaxColors.muted)
        }
        // The options are exactly the map's values, so the selected label always resolves back to
        // its key.
        CategoryFilters(types[type] ?: "Animes", { label -> type = types.entries.first { it.value == label }.key }, types.values.toList())
        // Input is capped at 200 characters. Searching is driven by query changes, so the IME
        // Search action only hides the keyboard, and the clear button triggers an immediate blank
        // load.
        OutlinedTextField(
            value = query,
            onValueChange = { query = it.take(200) },
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
            placeholder = { Text("Digite o nome do anime, filme ou série...") },
            leadingIcon = { Icon(Icons.Default.Search, "Buscar") },
            trailingIcon = { if (query.isNotEmpty()) IconButton(onClick = { query = "" }) { Icon(Icons.Default.Close, "Limpar") } },
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
            keyboardActions = KeyboardActions(onSearch = { focusManager.clearFocus() }),
            singleLine = true,
            shape = MaterialTheme.shapes.medium,
        )
        if (loading) {
            LinearProgressIndicator(Modifier.fillMaxWidth().padding(horizontal = 16.dp), color = AnimaxColors.cyan, trackColor = AnimaxColors.surface)
        }

        // For example, a font scale of 1.2 gives 115.2 dp and 2.0 is capped at 129.6 dp. Scales
        // below 1 keep 96 dp, and the grid fits as many columns as that width allows.
        val configuration = LocalConfiguration.current
        // Minimum cell width grows with the font scale, capped at 1.35x.
        val minCell = (96 * configuration.fontScale.coerceIn(1f, 1.35f)).dp
        LazyVerticalGrid(
            columns = GridCells.Adaptive(minCell),
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            if (error != null) {
                item(span = { GridItemSpan(maxLineSpan) }) {
                    Column(Modifier.fillMaxWidth().padding(vertical = 32.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                        Text(error ?: "", color = AnimaxColors.muted, textAlign = TextAlign.Center)
                        // A retry reuses the current generation, so its results are accepted
                        // unless a newer search begins first.
                        Button(onClick = { scope.launch { loadCatalog(1, query.trim(), type, generation) } }, Modifier.padding(top = 12.dp)) { Text("TENTAR NOVAMENTE") }
                    }
                }
            }
            // This item is shown only when loading has finished with no rows and no error.
            if (!loading && rows.isEmpty() && error == null) item(span = { GridItemSpan(maxLineSpan) }) { Column(Modifier.fillMaxWidth().padding(vertical = 48.dp), horizontalAlignment = Alignment.CenterHorizontally) { Text("🔍", style = MaterialTheme.typography.headlineMedium); Text("Nada encontrado. Tente outro nome!", color = AnimaxColors.muted) } }
            // Items are keyed by id, and lazy grids require unique keys, which is why loadCatalog
            // deduplicates appended pages.
            items(rows, key = { it.id }) { anime ->
                Column(
                    modifier = Modifier.semantics { contentDescription = "${anime.title}, toque para abrir" }.clickable { focusManager.clearFocus(); onAnimeSelect(anime.id) },
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // Posters are cropped to a 2:3 portrait shape across the full cell width.
                    AsyncImage(anime.imageUrl, anime.title, Modifier.fillMaxWidth().aspectRatio(2f / 3f).clip(RoundedCornerShape(16.dp)), contentScale = ContentScale.Crop)
                    Text(anime.title, style = MaterialTheme.typography.labelMedium, maxLines = 2, overflow = TextOverflow.Ellipsis, fontWeight = FontWeight.Medium)
                }
            }
            // hasMore is cleared at the start of each search, so this button cannot request the
            // next page of a previous query.
            if (hasMore) {
                item(span = { GridItemSpan(maxLineSpan) }) {
                    // The button is disabled while loading, and the onClick repeats that check. It
                    // asks for page + 1 under the current generation, so the results are appended
                    // to rows.
                    Button(
                        onClick = { if (!loading) scope.launch { loadCatalog(page + 1, query.trim(), type, generation) } },
                        modifier = Modifier.fillMaxWidth().padding(vertical = 16.dp),
                        enabled = !loading,
                    ) { Text("CARREGAR MAIS") }
                }
            }
        }
    }
}
