/*
 * Keeps a local catalog, episode list and download list in sync with a remote media API, and
 * handles the account session used to call it. Screens read the DAO streams, while the search,
 * refresh and resolve methods fetch JSON through Retrofit, map it into Anime and Episode rows, and
 * insert those rows so the streams emit the new data. MobileSession is shared state: login or
 * verifyTwoFactor fill it, the interceptor reads its access token, and the authenticator replaces
 * that token after a 401. Authenticated calls therefore only succeed after a login or two-factor
 * verification has saved the session.
 */
package click.animax.mobile.data.repository

import android.content.Context
import click.animax.mobile.data.local.AnimeDao
import click.animax.mobile.data.models.Anime
import click.animax.mobile.data.models.Download
import click.animax.mobile.data.models.Episode
import click.animax.mobile.data.models.sourceSelection
import click.animax.mobile.data.remote.AnimaxApiService
import click.animax.mobile.data.remote.MobileSession
import com.google.gson.JsonObject
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import okhttp3.Authenticator
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject
import retrofit2.HttpException
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * hasMore is true only when the response's meta.hasMore is true, and false when meta or the flag
 * is missing.
 */
data class CatalogPage(val animes: List<Anime>, val hasMore: Boolean)

/** Thrown by login when the account asks for a second factor; verifyTwoFactor finishes with the challenge token. */
class MobileTwoFactorRequired(val challengeToken: String) : Exception()

/**
 * Only homura- and animax- sources carry headers; the other routes return the URL with an empty
 * map.
 */
data class ResolvedPlayback(val url: String, val headers: Map<String, String> = emptyMap())

// Number of responses in the chain, counting this one and all prior attempts.
internal fun Response.responseCount(): Int {
    /**
     * Counting starts at 1 for this response. For example, a first 401 with no prior response
     * gives 1, and a retried request that fails again has that first response as prior, giving 2.
     */
    var count = 1
    var prior = priorResponse
    while (prior != null) {
        count++
        prior = prior.priorResponse
    }
    return count
}

/**
 * Acts as the single access point that owns both the HTTP clients and the session, so every API
 * call shares one token state.
 */
class AnimeRepository(private val animeDao: AnimeDao, context: Context) {
    /**
     * Using the application context keeps the session from holding a shorter-lived context.
     */
    private val session = MobileSession(context.applicationContext)
    /**
     * This client has no interceptor or authenticator, so the refresh call carries no stale bearer
     * token and cannot re-enter the authenticator.
     */
    private val refreshClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(25, TimeUnit.SECONDS)
        .build()
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(25, TimeUnit.SECONDS)
        .addInterceptor { chain ->
            val builder = chain.request().newBuilder()
            // The token is attached only for this host; requests to any other host go out without
            // it.
            if (chain.request().url.host == "www.media-portal.example") {
                // With no access token, the request is sent without an Authorization header.
                session.accessToken?.let { builder.header("Authorization", "Bearer $it") }
            }
            chain.proceed(builder.build())
        }
        .authenticator(Authenticator { _, response ->
            // Give up after a single retry so a rejected refresh cannot loop.
            if (response.responseCount() >= 2) return@Authenticator null
            // Locking on the session makes concurrent 401s refresh one at a time, so one token
            // update cannot interleave with another.
            synchronized(session) {
                val refreshToken = session.refreshToken ?: return@Authenticator null
                val body = JSONObject(mapOf("refreshToken" to refreshToken))
                    .toString().toRequestBody("application/json".toMediaType())
                val request = Request.Builder()
                    .url("https://www.media-portal.example/api/auth/mobile/refresh")
                    .post(body)
                    .build()
                // A missing body ends authentication, and OkHttp then returns the original 401 to
                // the caller.
                val payload = refreshClient.newCall(request).execute().use { it.body?.string() }
                    ?: return@Authenticator null
                // Unparsable JSON or a blank accessToken also yields null, which gives up the
                // retry.
                val accessToken = try {
                    JSONObject(payload).optString("accessToken").takeIf { it.isNotBlank() }
                } catch (e: Exception) {
                    null
                } ?: return@Authenticator null
                // The new token is stored before the retry, so the interceptor uses it on later
                // requests.
                session.updateAccess(accessToken)
                // The original request is rebuilt with the replaced header; this retry is the one
                // that responseCount sees as a second attempt.
                response.request.newBuilder()
                    .header("Authorization", "Bearer $accessToken")
                    .build()
            }
        })
        .build()
    private val api = Retrofit.Builder()
        .baseUrl("https://www.media-portal.example/")
        .client(client)
        .addConverterFactory(GsonConverterFactory.create())
        .build()
        .create(AnimaxApiService::class.java)

    /**
     * These streams only read the DAO, and they show whatever the refresh and search methods last
     * inserted.
     */
    fun getCatalogStream(): Flow<List<Anime>> = animeDao.getAllAnimes()
    fun getAnimeStream(id: String): Flow<Anime?> = animeDao.getAnime(id)
    fun getAnimesByCategory(category: String): Flow<List<Anime>> = animeDao.getAnimesByCategory(category)
    fun getEpisodesStream(animeId: String): Flow<List<Episode>> = animeDao.getEpisodes(animeId)
    fun getDownloadsStream(): Flow<List<Download>> = animeDao.getDownloads()

    /**
     * If the account needs a second factor, nothing is saved and MobileTwoFactorRequired is thrown
     * for the caller to pass to verifyTwoFactor.
     */
    suspend fun login(email: String, password: String) {
        val response = api.login(mapOf("email" to email, "password" to password))
        if (response.get("requiresTwoFactor")?.asBoolean == true) {
            val challengeToken = response.get("challengeToken")?.asString.orEmpty()
            // If the challenge token is missing, error throws an IllegalStateException instead of
            // a two-factor exception with an empty token.
            if (challengeToken.isBlank()) error("Não foi possível iniciar a verificação em duas etapas.")
            throw MobileTwoFactorRequired(challengeToken)
        }
        session.save(response)
    }

    suspend fun verifyTwoFactor(challengeToken: String, code: String) {
        session.save(api.verifyTwoFactor(mapOf("challengeToken" to challengeToken, "code" to code)))
    }

    suspend fun logout() {
        // A failed server logout is swallowed, so the local session is always cleared. An empty
        // string is sent when no refresh token is stored.
        runCatching { api.logout(mapOf("refreshToken" to (session.refreshToken ?: ""))) }
        session.clear()
    }

    fun accountName(): String? = session.name
    fun accountEmail(): String? = session.email
    fun accountPlan(): String? = session.plan
    /**
     * Only the presence of a token is checked, not whether it is still valid.
     */
    fun isLoggedIn(): Boolean = session.accessToken != null

    /**
     * The category comes from the requested type, not from each item, and every fetched page is
     * also cached through the DAO.
     */
    suspend fun searchCatalog(query: String, page: Int, type: String = "anime"): CatalogPage {
        val response = api.getCatalog(type, page, query)
        val data = response.getAsJsonArray("data").map {
            with(it.asJsonObject) {
                Anime(
                    id = text("id"),
                    title = text("title"),
                    description = text("overview"),
                    imageUrl = text("poster"),
                    bannerUrl = text("backdrop"),
                    category = if (type == "movie") "Filmes" else if (type == "series") "Séries" else "Animes",
                    rating = number("rating").toFloat(),
                    releaseYear = number("year").toInt()
                )
            }
        }
        animeDao.insertAnimes(data)
        // hasMore is false when meta or its hasMore flag is absent.
        val hasMore = response.getAsJsonObject("meta")?.get("hasMore")?.asBoolean == true
        return CatalogPage(data, hasMore)
    }

    suspend fun refreshCatalog() {
        // The three catalog types are fetched in parallel within one scope.
        val pages = coroutineScope {
            listOf("anime", "movie", "series").map { type ->
                async {
                    try {
                        api.getCatalog(type).getAsJsonArray("data")?.toList()
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: HttpException) {
                        // An expired session must surface; other failures only drop this type.
                        if (e.code() == 401) throw e
                        null
                    } catch (e: Exception) {
                        null
                    }
                }
            }.awaitAll()
        }
        // Only a total failure is an error. If one or two types load, their items are still
        // stored.
        if (pages.all { it == null }) error("Catálogo indisponível")
        // Unlike searchCatalog, each item's own type field decides its category.
        val animes = pages.filterNotNull().flatten().map {
            val item = it.asJsonObject
            Anime(
                id = item.text("id"),
                title = item.text("title"),
                description = item.text("overview"),
                imageUrl = item.text("poster"),
                bannerUrl = item.text("backdrop"),
                category = if (item.text("type") == "movie") "Filmes" else if (item.text("type") == "series") "Séries" else "Animes",
                rating = item.number("rating").toFloat(),
                releaseYear = item.number("year").toInt()
            )
        }
        animeDao.insertAnimes(animes)
    }

    suspend fun refreshEpisodes(animeId: String) {
        val detail = api.getDetail(animeId)
        // Ids with the homura- or animax- prefix take their episodes from the detail's episodes
        // array. A missing array raises an error.
        if (animeId.startsWith("homura-") || animeId.startsWith("animax-")) {
            val episodes = detail.getAsJsonArray("episodes") ?: error("Episódios indisponíveis")
            animeDao.insertEpisodes(episodes.map {
                with(it.asJsonObject) {
                    Episode(
                        text("id"),
                        animeId,
                        text("title"),
                        number("number").toInt(),
                        "",
                        number("durationMs").toLong()
                    )
                }
            })
            return
        }
        // Movies get one synthetic episode whose id has "movie" as its middle part, the marker
        // that resolveEpisode checks.
        if (animeId.startsWith("tmdb-movie-")) {
            animeDao.insertEpisodes(listOf(Episode("$animeId:movie:0", animeId, "Assistir filme", 1, "", 0L)))
            return
        }
        // Series use a map from season number to episode count; without it, nothing is inserted.
        val seasons = detail.getAsJsonObject("episodesBySeason") ?: return
        val episodes = seasons.entrySet().flatMap { season ->
            val number = season.key.toIntOrNull() ?: return@flatMap emptyList<Episode>()
            // The count is clamped to 0..2000, and a count of 0 yields an empty range and no
            // episodes.
            val count = season.value.asInt.coerceIn(0, 2000)
            (1..count).map {
                // For tmdb-tv-123, season 2 episode 5 gets the id "tmdb-tv-123:2:5" and the number
                // 20005, which places it after every season 1 number.
                Episode("$animeId:$number:$it", animeId, "Temporada $number · Episódio $it", number * 10000 + it, "", 0L)
            }
        }
        animeDao.insertEpisodes(episodes)
    }

    suspend fun resolveEpisode(episode: Episode): ResolvedPlayback {
        val parts = episode.id.split(':')
        // For "tmdb-tv-123" this gives "123". The digit check runs before the branch, so homura-
        // and animax- ids must also end in digits.
        val tmdbId = episode.animeId.substringAfterLast('-')
        require(tmdbId.all(Char::isDigit) && tmdbId.isNotBlank())
        if (episode.animeId.startsWith("homura-") || episode.animeId.startsWith("animax-")) {
            // requireNotNull throws IllegalArgumentException when no source selection is
            // available.
            val source = requireNotNull(episode.sourceSelection())
            val response = api.getStream("api/app/homura/stream?anime=${source.anime}&language=${source.language}&episode=${source.episode}")
            val url = response.text("presignedUrl")
            // Any URL that is not https is rejected with IllegalArgumentException.
            require(url.startsWith("https://"))
            // Only User-Agent, Origin and Referer are kept; other headers are dropped, and a
            // missing headers object gives an empty map.
            val headers = response.getAsJsonObject("headers")
                ?.entrySet()
                ?.filter { header -> header.key in listOf("User-Agent", "Origin", "Referer") }
                ?.associate { header -> header.key to header.value.asString }
                .orEmpty()
            return ResolvedPlayback(url, headers)
        }
        // Other ids must split into exactly three parts, such as "tmdb-tv-123:2:5".
        require(parts.size == 3)
        return if (parts[1] == "movie") {
            // The movie route uses only the numeric id and ignores the trailing episode index.
            val response = api.getStream("api/videos/stream/filme/$tmdbId?lang=dub")
            val url = response.text("presignedUrl")
            require(url.startsWith("https://")); ResolvedPlayback(url)
        } else {
            // parts[1] is the season and parts[2] the episode, so "tmdb-tv-123:2:5" requests
            // serie/123/2/5.
            val response = api.getStream("api/videos/stream/serie/$tmdbId/${parts[1]}/${parts[2]}?lang=dub")
            val url = response.text("presignedUrl")
            require(url.startsWith("https://")); ResolvedPlayback(url)
        }
    }

    suspend fun addDownload(download: Download) {
        animeDao.insertDownload(download)
    }

    suspend fun authorizeOffline(animeId: String): JsonObject {
        // contentType follows the id prefix: tmdb-movie- gives movie, tmdb-tv- gives series, and
        // anything else gives anime.
        val response = api.authorizeOffline(mapOf("contentId" to animeId, "contentType" to if (animeId.startsWith("tmdb-movie-")) "movie" else if (animeId.startsWith("tmdb-tv-")) "series" else "anime"))
        // The returned userId is stored in the session before the full response goes back to the
        // caller.
        session.updateUserId(response.text("userId"))
        return response
    }
    /**
     * A missing key or JSON null gives "", and number below gives 0.0, so absent fields become
     * empty or zero values instead of throwing.
     */
    private fun JsonObject.text(key: String): String = get(key)?.takeIf { !it.isJsonNull }?.asString.orEmpty()
    private fun JsonObject.number(key: String): Double = get(key)?.takeIf { !it.isJsonNull }?.asDouble ?: 0.0
}
