/*
 * Exposes the locally stored catalog as a StateFlow and refreshes it from the repository. refresh
 * forces an attempt, while refreshIfNeeded skips one within a minute of the last success; both
 * share refreshCatalog, which drives the loading and error flows.
 */
package click.animax.mobile.ui.home

import android.app.Application
import android.os.SystemClock
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import click.animax.mobile.data.local.AnimaxDatabase
import click.animax.mobile.data.models.Anime
import click.animax.mobile.data.repository.AnimeRepository
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import retrofit2.HttpException

class HomeViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = AnimeRepository(AnimaxDatabase.getDatabase(application).animeDao(), application)
    /**
     * Starts as an empty list and keeps the upstream running for five seconds after the last
     * collector leaves.
     */
    val catalog: StateFlow<List<Anime>> = repository.getCatalogStream().stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())
    val loading = MutableStateFlow(false)
    val error = MutableStateFlow<String?>(null)
    /**
     * A value of zero means no success yet, which turns the one-minute skip off.
     */
    private var lastRefreshAt = 0L
    fun refresh() = refreshCatalog(force = true)
    fun refreshIfNeeded() = refreshCatalog(force = false)

    // Skips while a refresh runs, and unless forced, when the last success was under a minute ago.
    private fun refreshCatalog(force: Boolean) {
        // loading is set before launching, so a repeated call made before the coroutine finishes
        // returns here.
        if (loading.value) return
        val elapsed = SystemClock.elapsedRealtime() - lastRefreshAt
        // If the last success was at 100_000 ms and the time is now 130_000, elapsed is 30_000, so
        // an unforced call returns.
        if (!force && lastRefreshAt > 0 && elapsed < 60_000) return
        loading.value = true
        viewModelScope.launch {
            // Only a success records the time, so a failure doesn't delay the next retry.
            // Cancellation is rethrown rather than reported, and finally clears loading on every
            // path.
            try { repository.refreshCatalog(); error.value = null; lastRefreshAt = SystemClock.elapsedRealtime() }
            catch (e: CancellationException) { throw e }
            catch (e: HttpException) { error.value = if (e.code() == 401) "Entre na aba Conta para carregar o catálogo." else "Não foi possível carregar o catálogo." }
            catch (e: Exception) { error.value = "Sem conexão. O catálogo salvo continua disponível." }
            finally { loading.value = false }
        }
    }
}
