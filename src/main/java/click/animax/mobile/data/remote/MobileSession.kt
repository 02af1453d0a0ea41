/*
 * Keeps the mobile login result in encrypted preferences: save writes the tokens and user fields
 * from a login-style reply, the update methods replace one value, and clear removes everything.
 */
package click.animax.mobile.data.remote

import android.content.Context
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import com.google.gson.JsonObject

class MobileSession(context: Context) {
  private val preferences = EncryptedSharedPreferences.create(context, "animax_mobile_session", MasterKey.Builder(context).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build(), EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV, EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM)
  /**
   * Each getter reads the preferences again on every access, so it returns null until save has
   * run.
   */
  val accessToken get() = preferences.getString("access", null); val refreshToken get() = preferences.getString("refresh", null); val name get() = preferences.getString("name", null); val email get() = preferences.getString("email", null); val plan get() = preferences.getString("plan", null); val userId get() = preferences.getString("userId", null)
  /**
   * If the reply has no "user" object, name, email, plan and userId are written as null, which
   * removes those keys. apply writes in the background.
   */
  fun save(result: JsonObject) { val user = result.getAsJsonObject("user"); preferences.edit().putString("access", result["accessToken"]?.asString).putString("refresh", result["refreshToken"]?.asString).putString("name", user?.get("name")?.asString).putString("email", user?.get("email")?.asString).putString("plan", user?.get("plan")?.asString).putString("userId", user?.get("id")?.asString).apply() }
  fun updateAccess(token: String) = preferences.edit().putString("access", token).apply()
  fun updateUserId(id: String) = preferences.edit().putString("userId", id).apply()
  fun clear() = preferences.edit().clear().apply()
}
