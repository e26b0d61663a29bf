package org.cyvolor.shikiapp.screens

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.remember
import org.cyvolor.shikiapp.models.ui.list.Content
import org.cyvolor.shikiapp.ui.templates.CalendarOngoingCard

// Элемент "Аниме сейчас в тренде"
fun LazyListScope.calendarTrendingItems(items: List<Content>, onNavigate: (Content) -> Unit) =
    items(items) { anime ->
        CalendarOngoingCard(
            title = anime.title,
            score = anime.score,
            posterUrl = anime.poster,
            onClick = remember(onNavigate, anime) { { onNavigate(anime) } }
        )
    }
