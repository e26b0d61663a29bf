/*
 * Turns server models into display models. mapper flattens a user's profile pieces into text
 * lines, and toContent builds an anime card with a full poster URL and a season label.
 */
package org.cyvolor.shikiapp.models.ui.mappers

import org.cyvolor.shikiapp.di.preferences
import org.cyvolor.shikiapp.models.data.*
import org.cyvolor.shikiapp.models.ui.Profile
import org.cyvolor.shikiapp.models.ui.list.Content

/**
 * Matches any HTML tag, so history text keeps only its words: "Просмотрено <b>12</b> эпизодов"
 * becomes "Просмотрено 12 эпизодов".
 */
private val tags = Regex("<[^>]*>")
/**
 * The index is month % 12 / 3: months 12, 1 and 2 give 0, March gives 1, June 2 and September 3.
 * So "2025-01-15" becomes "зима 2025".
 */
private val seasons = listOf("зима", "весна", "лето", "осень")

/**
 * A history entry with a target reads "title — description", and without one only the description
 * is left. Favourites keep the order anime, manga, characters.
 */
fun mapper(
    user: User, clubs: List<Club>, comments: List<Comment>, friends: List<User>, history: List<History>,
    favourites: Favourites
) = Profile(
    nickname = user.nickname,
    avatar = user.avatar,
    clubs = clubs.map(Club::name),
    comments = comments.map { "${it.user.nickname}: ${it.body}" },
    friends = friends.map(User::nickname),
    history = history.map { listOfNotNull(it.target?.title, it.description.replace(tags, "")).joinToString(" — ") },
    favourites = (favourites.animes + favourites.mangas + favourites.characters).map(Named::title)
)

// The season is told by the month the anime began airing.
fun Anime.toContent() = Content(
    id, Named(name, russian).title, preferences.baseUrl + image.original, kind,
    airedOn?.let { "${seasons[it.substring(5, 7).toInt() % 12 / 3]} ${it.take(4)}" }, score, status
)
