package click.animax.mobile.data.remote

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.webkit.CookieManager
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject
import java.io.IOException
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.text.Charsets

class GoogleSignInBridge(private val context: Context) {
  private val preferences = EncryptedSharedPreferences.create(context, "animax_google_signin", MasterKey.Builder(context).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build(), EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV, EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM)
  private val base = "https://www.streaming.example"
  /**
   * With redirects off, a 3xx reply reaches onResponse unchanged, fails isSuccessful and is
   * reported with its HTTP code.
   */
  private val client = OkHttpClient.Builder().callTimeout(30, TimeUnit.SECONDS).followRedirects(false).build()
  private val exchangeInFlight = AtomicBoolean(false)

  fun start(): Boolean = runCatching {
    // 32 random bytes give a 43-character verifier, and the challenge is the same encoding of its
    // SHA-256 digest, also 43 characters.
    val random = ByteArray(32).also { SecureRandom().nextBytes(it) }
    val verifier = encode(random)
    val challenge = encode(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray(Charsets.US_ASCII)))
    preferences.edit().putString("verifier", verifier).putLong("started", System.currentTimeMillis()).commit() // fsync antes do navegador
    val uri = Uri.parse("$base/api/auth/google").buildUpon().appendQueryParameter("mobile_challenge", challenge).build()
    // runCatching turns any throw, such as no app able to open the URI, into a false result.
    context.startActivity(Intent(Intent.ACTION_VIEW, uri))
  }.isSuccess

  fun accepts(uri: Uri?) = uri?.scheme == "animax" && uri.host == "oauth" && uri.path.orEmpty() in listOf("", "/")

  fun finish(uri: Uri, done: (Boolean, String?) -> Unit) {
    val code = uri.getQueryParameter("code"); val verifier = preferences.getString("verifier", null)
    // If "started" was never saved, the age is the whole current epoch time, so the check below
    // rejects it.
    val age = System.currentTimeMillis() - preferences.getLong("started", 0)
    // The window is 0 to 600000 ms, which is ten minutes, and a negative age from a clock set back
    // also fails.
    if (code == null || !code.matches(Regex("[A-Za-z0-9_-]{43}")) || verifier == null || age !in 0..600000) { done(false, "O código de login expirou. Inicie o login pelo app novamente."); return }
    // From here on, every exit path sets the flag back to false before it calls done.
    if (!exchangeInFlight.compareAndSet(false, true)) { done(false, "O login já está sendo finalizado. Aguarde um instante."); return }
    val body = JSONObject().put("code", code).put("verifier", verifier).put("webSession", true).toString().toRequestBody("application/json".toMediaType())
    val request = Request.Builder().url("$base/api/auth/mobile/exchange").header("Origin", base).header("Accept", "application/json").post(body).build()
    // done runs on an OkHttp thread for network and HTTP failures but on the main thread once
    // cookies are stored, so callers must handle both.
    client.newCall(request).enqueue(object : Callback {
      override fun onFailure(call: Call, e: IOException) { exchangeInFlight.set(false); done(false, "Não foi possível conectar ao ANIMAX para concluir o login. Tente novamente.") }
      override fun onResponse(call: Call, response: Response) { response.use {
        // An empty or non-JSON body counts as not needing two factors.
        val text = it.body?.string(); val twoFactor = runCatching { JSONObject(text.orEmpty()).optBoolean("requiresTwoFactor") }.getOrDefault(false)
        // Only session_token cookies are kept, plus animax_2fa_ cookies when the body asks for two
        // factors.
        val cookies = it.headers("Set-Cookie").filter { cookie -> cookie.startsWith("session_token=") || (twoFactor && cookie.startsWith("animax_2fa_")) }
        if (!it.isSuccessful || cookies.isEmpty()) { exchangeInFlight.set(false); done(false, if (!it.isSuccessful) "O servidor não aceitou a troca do login (HTTP ${it.code})." else "O servidor não enviou a sessão do app. Tente novamente."); return }
        // setCookie delivers its callback on a thread with a Looper, so this work is posted to the
        // main looper.
        Handler(Looper.getMainLooper()).post {
          // pending counts the callbacks still owed. With two cookies and one rejected, the second
          // callback brings pending to 0 with success false, so the verifier stays and done gets
          // false.
          val pending = AtomicInteger(cookies.size); val success = AtomicBoolean(true)
          val manager = CookieManager.getInstance(); manager.setAcceptCookie(true)
          cookies.forEach { cookie ->
            manager.setCookie(base, cookie) { accepted ->
              if (!accepted) success.set(false)
              if (pending.decrementAndGet() == 0) {
                manager.flush(); exchangeInFlight.set(false)
                // Só descarta o verifier quando todos os cookies foram gravados.
                if (success.get()) preferences.edit().remove("verifier").remove("started").apply()
                done(success.get(), if (success.get()) null else "Não foi possível salvar a sessão no app. Inicie o login novamente.")
              }
            }
          }
        }
      } }
    })
  }
  /**
   * No padding or wrapping, URL-safe alphabet: 32 bytes always encode to 43 characters.
   */
  private fun encode(bytes: ByteArray) = Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
}
