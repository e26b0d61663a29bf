package org.cyvolor.shikiapp

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.navigation.NavDestination.Companion.hasRoute
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navDeepLink
import org.cyvolor.shikiapp.di.Preferences
import org.cyvolor.shikiapp.di.preferences
import org.cyvolor.shikiapp.screens.CalendarScreen
import org.cyvolor.shikiapp.screens.UserScreen
import org.cyvolor.shikiapp.utils.navigation.BarVisibility
import org.cyvolor.shikiapp.utils.navigation.LocalBarVisibility
import org.cyvolor.shikiapp.utils.navigation.Screen

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        preferences = Preferences(applicationContext)
        setContent { MaterialTheme { App() } }
    }
}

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
                // The anime and catalogue screens are not part of this program: routes without a
                // destination are ignored.
                composable<Screen.Calendar> { CalendarScreen { runCatching { navController.navigate(it) } } }
                composable<Screen.Login>(deepLinks = listOf(navDeepLink<Screen.Login>(preferences.redirectUri))) {
                    UserScreen()
                }
            }
        }
    }
}
