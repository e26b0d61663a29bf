package org.cyvolor.shikiapp

import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import kotlin.random.Random
import kotlinx.serialization.json.Json
import org.cyvolor.shikiapp.models.data.Token
import org.junit.After
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.StubServer

// Starts MainActivity against a seeded stub server, as a user would use it.
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    val stub = StubServer(Random(1))
    val context = ApplicationProvider.getApplicationContext<Application>()!!
    val settings = context.getSharedPreferences("settings", 0)!!
    lateinit var scenario: ActivityScenario<MainActivity>

    @After
    fun stop() = stub.stop()

    fun launch(
        intent: Intent = Intent(context, MainActivity::class.java),
        url: String = stub.url
    ) {
        setting("base_url", url)
        scenario = ActivityScenario.launch(intent)
    }

    fun setting(key: String, value: String) = settings.edit().putString(key, value).commit()

    // A port nothing listens on, for failed loads.
    val closed = "http://127.0.0.1:1"

    fun signedIn(user: Long) {
        setting("token", Json.encodeToString(Token(stub.token(user))))
        settings.edit().putLong("user_id", user).commit()
    }

    fun seedUsers() {
        stub.users[1] = StubServer.User(
            1, "Kirito", clubs = listOf("Клуб мечников"), friends = listOf(2), favourites = listOf("Мастера меча"),
            history = listOf("Просмотрено <b>12</b> эпизодов"), comments = listOf(2L to "Привет, сосед!")
        )
        stub.users[2] = StubServer.User(2, "Asuna")
    }

    fun waitText(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }

    fun click(text: String) = compose.onNodeWithText(text).performClick()

    fun clickIcon(name: String, index: Int = 0) = compose.onAllNodesWithContentDescription(name)[index].performClick()

    fun back() = scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
}
