/*
 * Serializable shapes of the server's JSON replies. Fields left out of a reply take the defaults
 * given here, and the client's snake_case naming maps airedOn to aired_on and accessToken to
 * access_token.
 */
package org.cyvolor.shikiapp.models.data

import kotlinx.serialization.Serializable

@Serializable
data class Token(val accessToken: String) {
    companion object {
        /**
         * The empty token stands for signed out, and Preferences.token treats a saved one as no
         * token at all.
         */
        val empty = Token("")
    }
}

@Serializable
data class User(val id: Long, val nickname: String, val avatar: String = "")

@Serializable
data class Club(val name: String)

@Serializable
data class Comment(val body: String, val user: User)

@Serializable
data class Named(val name: String, val russian: String? = null) {
    /**
     * A blank or missing Russian name falls back to name, so Named("Kimi", " ").title is "Kimi".
     */
    val title get() = russian?.ifBlank { null } ?: name
}

@Serializable
data class History(val description: String, val target: Named? = null)

@Serializable
data class Favourites(
    val animes: List<Named> = emptyList(), val mangas: List<Named> = emptyList(), val characters: List<Named> = emptyList()
)

@Serializable
data class Image(val original: String = "")

@Serializable
data class Anime(
    val id: Long, val name: String, val russian: String? = null, val image: Image = Image(), val kind: String? = null,
    val score: String? = null, val status: String? = null, val airedOn: String? = null
)

@Serializable
data class Message(val id: Long, val read: Boolean, val body: String, val from: User)

@Serializable
data class Unread(val messages: Int, val news: Int, val notifications: Int)
