/*
 * Exercises AnimeRepository against StubServer through TestApp, covering sign-in with and without
 * two-factor, token refresh, logout, catalog search and refresh, episode lists, stream resolution
 * and the download DAO. setUp restarts TestApp before every test and takes a fresh repository.
 * Tests that need an account call TestApp.signIn first. Tests change StubServer's settings, such
 * as accessTtlMs and unavailableTypes, to force failures. Failures are checked by the
 * HttpException code or by the exception type.
 */
package click.animax.mobile.data

import click.animax.mobile.TestApp
import click.animax.mobile.data.local.AnimaxDatabase
import click.animax.mobile.data.models.Download
import click.animax.mobile.data.models.DownloadStatus
import click.animax.mobile.data.models.Episode
import click.animax.mobile.data.remote.MobileSession
import click.animax.mobile.data.repository.MobileTwoFactorRequired
import click.animax.mobile.stubs.StubServer
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import retrofit2.HttpException

@RunWith(RobolectricTestRunner::class)
class RepositoryTest {
    private lateinit var repository: click.animax.mobile.data.repository.AnimeRepository

    @Before fun setUp() {
        TestApp.start()
        repository = TestApp.repository()
    }

    /**
     * Bruno signs in directly, with a premium plan. Carla's login throws MobileTwoFactorRequired
     * and leaves no session. A wrong code gets 401 and the right one signs her in. A wrong
     * password gets 401.
     */
    @Test fun signInWithAndWithoutTwoFactor() = runBlocking {
        repository.login("bruno@animax.example", "senha-bruno")
        assertEquals("premium", repository.accountPlan())
        repository.logout()
        assertFalse(repository.isLoggedIn())
        // If the login returns normally, fail() throws an AssertionError that this catch does not
        // take, so the test fails instead of getting an empty token.
        val challenge = try { repository.login("carla@animax.example", "senha-carla"); fail(); "" } catch (e: MobileTwoFactorRequired) { e.challengeToken }
        assertFalse(repository.isLoggedIn())
        assertEquals(401, runCatching { repository.verifyTwoFactor(challenge, "000000") }.exceptionOrNull().let { (it as HttpException).code() })
        repository.verifyTwoFactor(challenge, "482913")
        assertEquals("Carla Dupla", repository.accountName())
        assertEquals(401, runCatching { repository.login("ana@animax.example", "errada") }.exceptionOrNull().let { (it as HttpException).code() })
    }

    @Test fun expiredAccessIsRefreshedOnceAndARefusedRefreshEndsThere() = runBlocking {
        // With a negative lifetime, every token the stub issues is already expired.
        StubServer.accessTtlMs = -1
        repository.login("bruno@animax.example", "senha-bruno")
        // Counted before the search, so only the refreshes the search causes are measured.
        val before = StubServer.requests.count { it.endsWith("/api/auth/mobile/refresh") }
        // Each new access token is born expired too: one refresh, one retry, then the 401 reaches the caller.
        assertEquals(401, runCatching { repository.searchCatalog("", 1) }.exceptionOrNull().let { (it as HttpException).code() })
        assertEquals(before + 1, StubServer.requests.count { it.endsWith("/api/auth/mobile/refresh") })
        // Once tokens live normally again, a stored access token the stub does not know must be
        // refreshed, and the retried search returns both stub titles.
        StubServer.accessTtlMs = 60_000
        MobileSession(TestApp.context).updateAccess("expired")
        assertEquals(2, repository.searchCatalog("", 1).animes.size)
    }

    @Test fun logoutClearsTheSessionEvenWhenTheCallFails() = runBlocking {
        TestApp.signIn()
        // Replaces the session with a refresh token the stub rejects, so the logout call fails,
        // yet the local session and email must still be cleared.
        MobileSession(TestApp.context).save(com.google.gson.JsonParser.parseString("""{"accessToken":"a","refreshToken":"unknown"}""").asJsonObject)
        repository.logout()
        assertFalse(repository.isLoggedIn())
        assertNull(repository.accountEmail())
    }

    /**
     * Anime page 1 holds two titles and reports more pages, and page 2 reports none. A movie
     * search for "farol" returns only titles mapped to the Filmes category.
     */
    @Test fun searchMapsTitlesAndPages() = runBlocking {
        TestApp.signIn()
        val first = repository.searchCatalog("", 1, "anime")
        assertEquals(listOf("animax-1001", "animax-1002"), first.animes.map { it.id })
        assertTrue(first.hasMore)
        // Checks the mapping of the server fields into title, category, year and a float rating.
        with(first.animes[0]) { assertEquals("Lâmina do Vento", title); assertEquals("Animes", category); assertEquals(2023, releaseYear); assertEquals(8.7f, rating) }
        assertFalse(repository.searchCatalog("", 2, "anime").hasMore)
        assertEquals(listOf("Filmes"), repository.searchCatalog("farol", 1, "movie").animes.map { it.category })
    }

    /**
     * Without a session the 401 is passed on. With all three types down the refresh fails with the
     * catalog message. With only movies down the other two categories are still stored. Once all
     * types are back, all three categories are present.
     */
    @Test fun refreshCatalogKeepsAPartialResultFailsWhenEveryTypeFailsAndPassesA401On() = runBlocking {
        assertEquals(401, runCatching { repository.refreshCatalog() }.exceptionOrNull().let { (it as HttpException).code() })
        TestApp.signIn()
        StubServer.unavailableTypes = setOf("anime", "movie", "series")
        assertEquals("Catálogo indisponível", runCatching { repository.refreshCatalog() }.exceptionOrNull()?.message)
        StubServer.unavailableTypes = setOf("movie")
        repository.refreshCatalog()
        assertEquals(setOf("Animes", "Séries"), repository.getCatalogStream().first().map { it.category }.toSet())
        StubServer.unavailableTypes = emptySet()
        repository.refreshCatalog()
        assertEquals(setOf("Animes", "Filmes", "Séries"), repository.getCatalogStream().first().map { it.category }.toSet())
    }

    @Test fun refreshEpisodesForEachKindOfId() = runBlocking {
        TestApp.signIn()
        // A series episode's number is season*10000+episode and its id is title:season:episode. So
        // season 2 episode 1 is 20001 with id tmdb-tv-7701:2:1, the fourth item after season 1's
        // three.
        repository.refreshEpisodes("tmdb-tv-7701")
        val series = repository.getEpisodesStream("tmdb-tv-7701").first()
        assertEquals(listOf(10001, 10002, 10003, 20001, 20002), series.map { it.number })
        assertEquals("tmdb-tv-7701:2:1", series[3].id)
        // Season counts are clamped to 0..2000: -4 gives none, 2500 gives 2000.
        repository.refreshEpisodes("tmdb-tv-7702")
        // The first season adds nothing, so the list runs from 2*10000+1 to 2*10000+2000.
        assertEquals((20001..22000).toList(), repository.getEpisodesStream("tmdb-tv-7702").first().map { it.number })
        // A movie gets a single :movie:0 episode. An animax id keeps the episode titles the server
        // sends.
        repository.refreshEpisodes("tmdb-movie-5501")
        assertEquals(listOf("tmdb-movie-5501:movie:0"), repository.getEpisodesStream("tmdb-movie-5501").first().map { it.id })
        repository.refreshEpisodes("animax-1001")
        assertEquals(listOf("O vento parte", "Ilhas de sal"), repository.getEpisodesStream("animax-1001").first().map { it.title })
    }

    @Test fun resolveEpisodeGivesTheStubsStreamsAndChecksIds() = runBlocking {
        TestApp.signIn()
        // A movie resolves to the stub's MP4, and a series episode to the HLS master for its
        // title, season and episode.
        assertEquals("https://www.media-host.example/media/movie.mp4", repository.resolveEpisode(Episode("tmdb-movie-5501:movie:0", "tmdb-movie-5501", "", 1, "", 0)).url)
        assertEquals("https://www.media-host.example/hls/7701/2/1/master.m3u8", repository.resolveEpisode(Episode("tmdb-tv-7701:2:1", "tmdb-tv-7701", "", 20001, "", 0)).url)
        // An id without an episode number and the ids with the non-numeric tmdb-tv-abc title both
        // throw IllegalArgumentException.
        assertTrue(runCatching { repository.resolveEpisode(Episode("tmdb-tv-7701:2", "tmdb-tv-7701", "", 1, "", 0)) }.exceptionOrNull() is IllegalArgumentException)
        assertTrue(runCatching { repository.resolveEpisode(Episode("x:1:1", "tmdb-tv-abc", "", 1, "", 0)) }.exceptionOrNull() is IllegalArgumentException)
    }

    @Test fun daoReplacesOrdersNewestFirstAndFailsInterruptedDownloads() = runBlocking {
        val dao = AnimaxDatabase.getDatabase(TestApp.context).animeDao()
        dao.insertDownload(Download("a", "t", "e1", "", DownloadStatus.DOWNLOADING, startTime = 1))
        dao.insertDownload(Download("b", "t", "e2", "", DownloadStatus.COMPLETED, 1f, startTime = 2))
        // Inserting id a again replaces its first row, so a appears once with startTime 3. The
        // list is newest first: a (3), b (2), q (0).
        dao.insertDownload(Download("a", "t", "e1", "", DownloadStatus.DOWNLOADING, 0.5f, startTime = 3))
        dao.insertDownload(Download("q", "t", "e3", "", DownloadStatus.QUEUED, startTime = 0))
        assertEquals(listOf("a", "b", "q"), dao.getDownloads().first().map { it.id })
        // DOWNLOADING and QUEUED rows become FAILED, and a's progress goes from 0.5 back to 0,
        // while the COMPLETED row stays as it is.
        dao.failInterruptedDownloads()
        assertEquals(listOf(DownloadStatus.FAILED, DownloadStatus.COMPLETED, DownloadStatus.FAILED), dao.getDownloads().first().map { it.status })
        assertEquals(0f, dao.download("a")!!.progress)
    }
}
