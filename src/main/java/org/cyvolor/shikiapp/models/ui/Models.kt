/*
 * View-ready models: the calendar holds two fixed rows and a paged stream of updates, and a
 * profile arrives already flattened into display strings.
 */
package org.cyvolor.shikiapp.models.ui

import androidx.paging.PagingData
import kotlinx.coroutines.flow.Flow
import org.cyvolor.shikiapp.models.ui.list.Content

data class AnimeCalendar(val trending: List<Content>, val random: List<Content>, val updates: Flow<PagingData<Content>>)

data class Profile(
    val nickname: String, val avatar: String, val clubs: List<String>, val comments: List<String>,
    val friends: List<String>, val history: List<String>, val favourites: List<String>
)
