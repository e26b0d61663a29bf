/*
 * Typed navigation routes, serialized for the NavHost, plus a holder for whether the bottom bar is
 * hidden, shared through a composition local.
 */
package org.cyvolor.shikiapp.utils.navigation

import androidx.compose.runtime.*
import kotlinx.serialization.Serializable

@Serializable
sealed interface Screen {
    @Serializable
    data object Calendar : Screen

    @Serializable
    data class Login(val code: String? = null) : Screen

    @Serializable
    data class Anime(val id: Long) : Screen

    @Serializable
    data class Catalog(val status: Boolean) : Screen
}

class BarVisibility {
    /**
     * Snapshot state, so the Scaffold recomposes when a screen hides or shows the bar; only toggle
     * writes it.
     */
    var hidden by mutableStateOf(false)
        private set

    fun toggle(hide: Boolean) {
        hidden = hide
    }
}

/**
 * This default instance is used only where nothing is provided; App provides its own.
 */
val LocalBarVisibility = staticCompositionLocalOf { BarVisibility() }
