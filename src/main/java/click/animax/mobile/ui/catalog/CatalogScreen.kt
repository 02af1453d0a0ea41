/*
 * Shows the detail page for one title. It streams the title and its episodes from a repository
 * built on the local database, refreshes the episodes when the screen opens, and lays everything
 * out in one lazy list. The chosen season and audio filter the streamed episodes into the visible
 * rows. Playing an episode resolves it through the repository before handing the result to the
 * caller, and downloading goes through a confirmation dialog. The shared loading, playing and
 * error flags decide which items appear and which buttons are enabled.
 */
package click.animax.mobile.ui.catalog

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import click.animax.mobile.data.local.AnimaxDatabase
import click.animax.mobile.data.models.Episode
import click.animax.mobile.data.models.audioLabel
import click.animax.mobile.data.models.seasonIndex
import click.animax.mobile.data.repository.AnimeRepository
import click.animax.mobile.data.repository.ResolvedPlayback
import click.animax.mobile.ui.AnimaxColors
import click.animax.mobile.ui.CategoryFilters
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

@Composable
fun CatalogScreen(
    animeId: String,
    onPlayEpisode: (ResolvedPlayback) -> Unit,
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {}
) {
    val context = LocalContext.current
    // Created once per composition with no key, so the same repository stays in use even if
    // animeId changes; only the streams and flags below are keyed on the id.
    val repository = remember {
        AnimeRepository(AnimaxDatabase.getDatabase(context).animeDao(), context)
    }
    // Keyed on animeId so a new id gets fresh flows; the list is empty until the first emission,
    // and the title is null until then.
    val episodes by remember(animeId) { repository.getEpisodesStream(animeId) }
        .collectAsState(initial = emptyList<Episode>())
    val anime by remember(animeId) { repository.getAnimeStream(animeId) }
        .collectAsState(initial = null)
    var error by remember(animeId) { mutableStateOf<String?>(null) }
    // Starts true so the spinner shows before the first refresh runs, and the empty-list message
    // stays hidden until that refresh ends.
    var loading by remember(animeId) { mutableStateOf(true) }
    var playing by remember(animeId) { mutableStateOf(false) }
    // The state holders themselves are kept, not just their values, because DownloadEpisodeAction
    // receives the holders. They have no animeId key, so they keep their values if the id changes.
    val downloadEpisodeState = remember { mutableStateOf<Episode?>(null) }
    var downloadEpisode by downloadEpisodeState
    val downloadNoticeState = remember { mutableStateOf<String?>(null) }
    var downloadNotice by downloadNoticeState
    // Saveable, so the choice survives configuration changes; 0 counts as a real choice only if
    // some episode reports season 0, otherwise activeSeason falls back.
    var selectedSeason by rememberSaveable(animeId) { mutableIntStateOf(0) }
    var selectedAudio by rememberSaveable(animeId) { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    val isMovie = animeId.startsWith("tmdb-movie-")
    val seasons = remember(episodes) { episodes.map { it.seasonIndex() }.distinct().sorted() }
    // For example, with seasons [1, 3] a stored 0 resolves to 1 and a stored 3 stays 3; with no
    // episodes it resolves to 1.
    val activeSeason = selectedSeason.takeIf { it in seasons } ?: seasons.firstOrNull() ?: 1
    // Blank labels are dropped; if every label is blank, activeAudio is null and no audio filter
    // is applied.
    val audioChoices = episodes.map { it.audioLabel() }.filter { it.isNotBlank() }.distinct().sorted()
    val activeAudio = selectedAudio.takeIf { it in audioChoices } ?: audioChoices.firstOrNull()
    // For example, with season 2 active and audio "Legendado", only season-2 episodes with that
    // exact label remain.
    val visibleEpisodes = episodes.filter { episode ->
        episode.seasonIndex() == activeSeason &&
            (activeAudio == null || episode.audioLabel() == activeAudio)
    }

    // Only the flags change here; the refreshed episodes reach the screen through the streams
    // above. CancellationException is rethrown so that leaving the screen cancels the work without
    // setting the error message.
    suspend fun refresh() {
        try {
            loading = true
            error = null
            repository.refreshEpisodes(animeId)
        } catch (exception: CancellationException) {
            throw exception
        } catch (_: Exception) {
            error = "Não foi possível atualizar os episódios. Confira sua conexão e sua conta."
        } finally {
            loading = false
        }
    }

    // Runs on the first composition and again whenever animeId changes; it is cancelled when the
    // screen leaves composition.
    LaunchedEffect(animeId) {
        refresh()
    }

    // The playing flag makes taps ignored while a resolution is in progress, and episode rows and
    // the retry button read the same flag.
    fun play(episode: Episode) {
        if (playing) return
        scope.launch {
            try {
                playing = true
                error = null
                // The callback is reached only when resolveEpisode returns; a failure shows the
                // message instead.
                onPlayEpisode(repository.resolveEpisode(episode))
            } catch (exception: CancellationException) {
                throw exception
            } catch (_: Exception) {
                error = "Este vídeo está indisponível agora. Tente outro episódio ou tente novamente mais tarde."
            } finally {
                playing = false
            }
        }
    }

    // The dialog is shown while an episode is pending download; dismissing it or pressing cancel
    // clears the pending episode.
    downloadEpisode?.let { episode ->
        AlertDialog(
            onDismissRequest = { downloadEpisode = null },
            title = { Text("Baixar este episódio?") },
            text = {
                Text(
                    buildString {
                        append(episode.title)
                        append("\n\n")
                        // Only the exact label "Legendado" gets the subtitled text; every other
                        // label, including a blank one, gets the dubbed text.
                        append(
                            if (episode.audioLabel() == "Legendado") {
                                "Áudio original e legenda da fonte em português."
                            } else {
                                "Áudio dublado em português, conforme a fonte."
                            }
                        )
                        append("\n\nSó esta opção será salva. Legendas gravadas na imagem permanecem no vídeo. Downloads exigem o plano Pro e autorização do título.")
                    }
                )
            },
            confirmButton = {
                TextButton(
                    onClick = DownloadEpisodeAction(downloadEpisodeState, context, episode, downloadNoticeState)
                ) { Text("Baixar") }
            },
            dismissButton = {
                TextButton(onClick = { downloadEpisode = null }) { Text("Cancelar") }
            }
        )
    }

    LazyColumn(
        modifier = modifier.fillMaxSize(),
        contentPadding = PaddingValues(bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // Fixed keys let the list keep each item's identity while the conditional items below
        // appear and disappear.
        item(key = "artwork") {
            with(AnimeBannerItem(onBack, anime)) { Content() }
        }
        item(key = "details") {
            with(CatalogDetailsItem(isMovie, seasons, visibleEpisodes, anime, playing, { play(it) })) { Content() }
        }
        // Movie ids start with "tmdb-movie-"; a movie downloads the first visible episode and has
        // no episode rows, heading or choosers.
        if (isMovie && visibleEpisodes.isNotEmpty()) {
            item(key = "download-movie") {
                Button(
                    onClick = { downloadEpisode = visibleEpisodes.first() },
                    modifier = Modifier
                        .padding(horizontal = 10.dp)
                        .fillMaxWidth(),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Color.White,
                        contentColor = Color(0xFF201009)
                    )
                ) { Text("Baixar filme") }
            }
        }
        downloadNotice?.let { notice ->
            item(key = "download-notice") {
                Text(
                    text = notice,
                    color = Color(0xFF8FE3B4),
                    modifier = Modifier.padding(horizontal = 10.dp),
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold
                )
            }
        }

        // The spinner also shows during retries started from the error item, because refresh sets
        // loading again.
        if (loading) {
            item(key = "loading") {
                CircularProgressIndicator(
                    color = AnimaxColors.Cyan,
                    strokeWidth = 2.dp,
                    modifier = Modifier
                        .padding(18.dp)
                        .size(22.dp)
                )
            }
        }

        error?.let { message ->
            item(key = "error") {
                Text(
                    text = message,
                    color = AnimaxColors.Orange,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.padding(horizontal = 10.dp)
                )
                // Retry is disabled while a refresh or a playback resolution is running, so the
                // two do not overlap from this button.
                OutlinedButton(
                    onClick = {
                        scope.launch {
                            refresh()
                        }
                    },
                    enabled = !loading && !playing,
                    shape = RoundedCornerShape(4.dp),
                    modifier = Modifier
                        .padding(horizontal = 10.dp, vertical = 8.dp)
                        .fillMaxWidth()
                ) {
                    Text("Tentar novamente", fontWeight = FontWeight.Bold)
                }
            }
        }

        if (!isMovie) item(key = "episodes-heading") {
            EpisodesHeading()
        }
        // Each chooser appears only when there is more than one option; with a single option, the
        // fallback in activeSeason or activeAudio already selects it.
        if (!isMovie && seasons.size > 1) {
            item(key = "seasons") {
                SeasonChooser(
                    seasons = seasons,
                    selected = activeSeason,
                    onSelected = { selectedSeason = it }
                )
            }
        }
        if (!isMovie && audioChoices.size > 1) {
            item(key = "audio") {
                AudioChooser(
                    choices = audioChoices,
                    selected = activeAudio,
                    onSelected = { selectedAudio = it }
                )
            }
        }

        if (!isMovie) {
            // Keys come from episode ids, so ids must be unique within visibleEpisodes, because
            // LazyColumn rejects duplicate keys.
            items(visibleEpisodes, key = { it.episodeKey() }) { episode ->
                EpisodeItem(
                    episode = episode,
                    playing = playing,
                    onPlay = { play(episode) },
                    onDownload = { downloadEpisode = episode }
                )
            }
        }

        // Also shown when the season and audio filters leave nothing, not only when the title has
        // no episodes.
        if (!loading && visibleEpisodes.isEmpty()) {
            item(key = "empty") {
                Text(
                    text = if (isMovie) "Nenhum vídeo disponível" else "Nenhum episódio disponível",
                    color = AnimaxColors.Muted,
                    fontSize = 15.sp,
                    modifier = Modifier
                        .padding(18.dp)
                        .fillMaxWidth(),
                    textAlign = TextAlign.Center
                )
            }
        }
    }
}

internal fun Episode.episodeKey() = id

@Composable
private fun EpisodesHeading() {
    Text("Episódios", modifier = Modifier.padding(horizontal = 16.dp), fontSize = 18.sp, fontWeight = FontWeight.Bold)
}

@Composable
private fun SeasonChooser(seasons: List<Int>, selected: Int, onSelected: (Int) -> Unit) {
    // Labels are rebuilt as "Temporada N" and parsed back from the text after the first space; for
    // example, "Temporada 3" gives "3", then 3.
    CategoryFilters("Temporada $selected", { label -> onSelected(label.substringAfter(' ').toInt()) }, seasons.map { "Temporada $it" })
}

@Composable
private fun AudioChooser(choices: List<String>, selected: String?, onSelected: (String) -> Unit) {
    // A null selection is passed on as an empty string, and the chosen label is sent back
    // unchanged.
    CategoryFilters(selected.orEmpty(), onSelected, choices)
}
