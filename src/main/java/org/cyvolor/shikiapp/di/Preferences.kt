/*
 * Wraps the private "settings" shared preferences: server settings with fallbacks, the saved OAuth
 * token as JSON and the signed-in user's id. Each getter reads anew on every access, so a value
 * written elsewhere shows at once.
 */
package org.cyvolor.shikiapp.di

import android.content.Context
import kotlinx.serialization.json.Json
import org.cyvolor.shikiapp.models.data.Token

class Preferences(context: Context) {
    private val prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE)

    val baseUrl get() = setting("base_url", "https://shikimori.one")
    val clientId get() = setting("client_id", "")
    val clientSecret get() = setting("client_secret", "")
    val redirectUri get() = setting("redirect_uri", "shikiapp://oauth")

    // Null when none is saved or sign-out saved the empty one.
    val token
        get() = prefs.getString("token", null)?.let { Json.decodeFromString<Token>(it) }
            ?.takeIf { it.accessToken.isNotEmpty() }

    /**
     * 0 means no user is stored.
     */
    var userId: Long
        get() = prefs.getLong("user_id", 0)
        set(value) = prefs.edit().putLong("user_id", value).apply()

    fun saveToken(token: Token) = prefs.edit().putString("token", Json.encodeToString(token)).apply()

    /**
     * The result is non-null because a default is passed, so getString returns it when the key is
     * absent.
     */
    private fun setting(key: String, default: String) = prefs.getString(key, default)!!
}

/**
 * Set in MainActivity.onCreate; reading it earlier throws UninitializedPropertyAccessException.
 */
lateinit var preferences: Preferences
