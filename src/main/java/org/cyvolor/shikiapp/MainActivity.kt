/*
 * Boots the app: the activity creates the shared Preferences and then hosts the Compose tree. App
 * connects a bottom navigation bar to a NavHost holding the calendar and profile routes. Bar
 * visibility lives in one BarVisibility handed down through LocalBarVisibility, so a screen deep
 * in the tree can hide it. Each tab holds a typed Screen route, and the selected tab is the one
 * whose route class matches the current back stack entry.
 */
package org.cyvolor.shikiapp

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.Modifier
import androidx.navigation.NavDestination.Companion.hasRoute
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.compose.*
import androidx.navigation.navDeepLink
import org.cyvolor.shikiapp.di.Preferences
import org.cyvolor.shikiapp.di.preferences
import org.cyvolor.shikiapp.screens.CalendarScreen
import org.cyvolor.shikiapp.screens.UserScreen
import org.cyvolor.shikiapp.utils.navigation.*

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This must run before setContent, because the composables, Network and the mappers all
        // read the global preferences, and reading it while unset throws.
        preferences = Preferences(applicationContext)
        setContent { MaterialTheme { App() } }
    }
}

/**
 * Each entry is a route, a label and an icon. Login() has a null code and selection is checked by
 * class, so a Login entry reached with a code still lights this tab.
 */
private val tabs = listOf(
    Triple(Screen.Calendar, "Календарь", Icons.Default.DateRange),
    Triple(Screen.Login(), "Профиль", Icons.Default.Person)
)

@Composable
private fun App() {
    val navController = rememberNavController()
    val entry by navController.currentBackStackEntryAsState()
    val bar = remember { BarVisibility() }

    CompositionLocalProvider(LocalBarVisibility provides bar) {
        Scaffold(bottomBar = {
            if (!bar.hidden) NavigationBar {
                tabs.forEach { (screen, label, icon) ->
                    NavigationBarItem(
                        selected = entry?.destination?.hasRoute(screen::class) == true,
                        onClick = {
                            navController.navigate(screen) {
                                // Popping to the start destination with saveState, together with
                                // restoreState, keeps one back stack per tab: leaving the profile
                                // and coming back restores where it was instead of stacking
                                // copies.
                                popUpTo(navController.graph.findStartDestination().id) { saveState = true }
                                launchSingleTop = true
                                restoreState = true
                            }
                        },
                        icon = { Icon(icon, null) },
                        label = { Text(label) })
                }
            }
        }) { padding ->
            NavHost(navController, Screen.Calendar, Modifier.padding(padding)) {
                // Routes without a screen here (anime, catalogue) are ignored.
                composable<Screen.Calendar> { CalendarScreen { runCatching { navController.navigate(it) } } }
                composable<Screen.Login>(deepLinks = listOf(navDeepLink<Screen.Login>(preferences.redirectUri))) {
                    UserScreen()
                }
            }
        }
    }
}
