/*
 * Retrofit interface for the app's HTTP API: catalog paging and search, anime detail, stream
 * lookup, mobile login with a two-factor step, token refresh and logout, offline authorization and
 * the current account. Every call suspends and returns the raw Gson JsonObject, so callers pick
 * out the fields themselves.
 */
package click.animax.mobile.data.remote

import com.google.gson.JsonObject
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Url

interface AnimaxApiService {
  @GET("api/app/catalog") suspend fun getCatalog(@Query("type") type: String, @Query("page") page: Int = 1, @Query("search") search: String = ""): JsonObject
  @GET("api/app/detail/{id}") suspend fun getDetail(@Path("id") animeId: String): JsonObject
  @GET suspend fun getStream(@Url path: String): JsonObject
  @POST("api/auth/mobile/login") suspend fun login(@Body credentials: Map<String, String>): JsonObject
  @POST("api/auth/mobile/verify-2fa") suspend fun verifyTwoFactor(@Body challenge: Map<String, String>): JsonObject
  @POST("api/auth/mobile/refresh") suspend fun refresh(@Body token: Map<String, String>): JsonObject
  @POST("api/auth/mobile/logout") suspend fun logout(@Body token: Map<String, String>): JsonObject
  @POST("api/offline/authorize") suspend fun authorizeOffline(@Body content: Map<String, String>): JsonObject
  @GET("api/app/me") suspend fun getAccount(): JsonObject
}
