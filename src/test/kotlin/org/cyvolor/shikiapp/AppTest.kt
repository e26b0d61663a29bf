/*
 * Runs the whole app under Robolectric against a stub HTTP server. Each test writes settings,
 * launches MainActivity, then clicks by visible text or icon description and waits for text to
 * appear or vanish. Switching the base URL to a closed port forces failures, and switching it back
 * to the stub tests the retries.
 */
package org.cyvolor.shikiapp

import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.*
import kotlin.random.Random
import kotlinx.serialization.json.Json
import org.cyvolor.shikiapp.di.preferences
import org.cyvolor.shikiapp.models.data.Token
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.StubServer

// Starts MainActivity against a seeded stub server, as a user would.
@RunWith(RobolectricTestRunner::class)
class AppTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    val stub = StubServer(Random(1))
    val context = ApplicationProvider.getApplicationContext<Application>()!!
    /**
     * The same shared preferences file that Preferences reads. It is written with commit, so each
     * value is stored before the app reads it.
     */
    val settings = context.getSharedPreferences("settings", 0)!!
    /**
     * Port 1 on the loopback address. Connections there fail, which drives the error screens.
     */
    val closed = "http://127.0.0.1:1"
    lateinit var scenario: ActivityScenario<MainActivity>

    @After
    fun stop() = stub.stop()

    /**
     * The base URL is written first, because the network client reads it for every request.
     */
    fun launch(intent: Intent = Intent(context, MainActivity::class.java), url: String = stub.url) {
        setting("base_url", url)
        scenario = ActivityScenario.launch(intent)
    }

    fun setting(key: String, value: String) = settings.edit().putString(key, value).commit()

    /**
     * User 1 has a club, friend 2, a favourite, a history line containing a tag and a comment from
     * user 2. User 2 has only a nickname.
     */
    fun seedUsers() {
        stub.users[1] = StubServer.User(
            1, "Kirito", listOf("Клуб мечников"), listOf(2), listOf("Мастера меча"),
            listOf("Просмотрено <b>12</b> эпизодов"), listOf(2L to "Привет, сосед!")
        )
        stub.users[2] = StubServer.User(2, "Asuna")
    }

    /**
     * Signs in by planting user 1's token and id, then opens the profile tab.
     */
    fun openProfile() {
        seedUsers()
        setting("token", Json.encodeToString(Token(stub.token(1))))
        settings.edit().putLong("user_id", 1).commit()
        launch()
        click("Профиль")
        waitText("Kirito")
    }

    /**
     * Polls for up to 10 s until the text is present, or gone when present is false.
     */
    fun waitText(text: String, present: Boolean = true) = compose.waitUntil(10_000) {
        compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() == present
    }

    fun click(text: String) = compose.onNodeWithText(text).performClick()

    /**
     * index picks among several nodes with the same description, in semantics tree order.
     */
    fun clickIcon(name: String, index: Int = 0) = compose.onAllNodesWithContentDescription(name)[index].performClick()

    fun back() = scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }

    /**
     * True when some node with the text has its center between the bottom of the title and the top
     * of the next title, that is, inside that section.
     */
    private fun inRow(text: String, title: String, next: String) = compose.run {
        val top = onNodeWithText(title).fetchSemanticsNode().boundsInRoot.bottom
        val bottom = onNodeWithText(next).fetchSemanticsNode().boundsInRoot.top
        onAllNodesWithText(text).fetchSemanticsNodes().any { it.boundsInRoot.center.y in top..bottom }
    }

    /**
     * Clickable nodes with an empty description, taken in tree order.
     */
    private fun arrow(index: Int) = compose.onAllNodes(hasClickAction() and hasContentDescription(""))[index]

    @Test
    fun failedLoadRetriedThenFeaturedRowsAndAllUpdatesPageByPage() {
        // 25 anime, one a year from 2001; the three newest are ongoing.
        for (i in 1..25L)
            // Years 2001 to 2025, each aired on 15 January; anime 23, 24 and 25 are ongoing.
            stub.animes += StubServer.Anime(i, "Anime $i", if (i > 22) "ongoing" else "released", "${2000 + i}-01-15")
        // The first load fails on the closed port and shows the retry button.
        launch(url = closed)
        waitText("Не удалось загрузить данные")
        setting("base_url", stub.url)
        click("Повторить")
        waitText("Anime 23")
        assert(inRow("Anime 23", "Сейчас в тренде", "Аниме от рандома"))
        assert(inRow("★ 7.5", "Сейчас в тренде", "Аниме от рандома"))
        assert(inRow(stub.animes.shuffled(Random(1)).first().name, "Аниме от рандома", "Обновления аниме"))
        // Anime 25, aired last, heads the updates list.
        compose.waitUntil { inRow("Anime 25", "Обновления аниме", "Календарь") }

        // A card and the trending arrow ask for screens this program lacks: the calendar stays.
        compose.onAllNodesWithText("Anime 23")[0].performClick()
        arrow(0).performClick()
        arrow(1).performClick()
        waitText("Календарь", false)
        val overlay = compose.onNode(hasScrollToIndexAction() and hasAnyDescendant(hasText("tv · зима 2025 · ongoing")))
        // Swipes until the oldest, anime 1 of winter 2001, shows; with pages of 10 this needs
        // pages 1, 2 and 3.
        compose.waitUntil(20_000) {
            overlay.performTouchInput { swipeUp() }
            compose.onAllNodesWithText("tv · зима 2001 · released").fetchSemanticsNodes().isNotEmpty()
        }
        // Back leaves the overlay and the calendar returns.
        back()
        waitText("Календарь")
        click("Расписание")
        waitText("На данный момент календарь выхода серий отключён на стороне сервера")
    }

    private fun deepLink(code: String) =
        launch(Intent(Intent.ACTION_VIEW, Uri.parse("shikiapp://oauth?code=$code"), context, MainActivity::class.java))

    @Test
    fun refusedCodeThenSignInByTheRedirectShowsTheProfile() {
        seedUsers()
        setting("client_id", "app id")
        // The stub is expected to refuse this code, so no token is saved and the sign-in screen
        // stays.
        deepLink("forged")
        waitText("Вы не вошли в аккаунт")
        assertNull(preferences.token)
        click("Войти")
        val browser = shadowOf(context).nextStartedActivity.dataString!!
        // The space in the client id arrives percent-encoded.
        assert(browser.startsWith("${stub.url}/oauth/authorize?client_id=app%20id&redirect_uri=shikiapp"))

        deepLink(stub.code(1))
        // The history line shows without its <b> tags, and the comment reads as nickname: body.
        listOf("Kirito", "Мастера меча", "Asuna", "Клуб мечников", "Просмотрено 12 эпизодов", "Asuna: Привет, сосед!")
            .forEach { waitText(it) }
    }

    @Test
    fun signOutClearsTheTokenOnlyOnAnOkReply() {
        openProfile()
        // With the server closed, sign out fails: the error screen shows and the user id stays 1.
        setting("base_url", closed)
        clickIcon("vector_exit_app")
        click("Подтвердить")
        waitText("Не удалось загрузить данные")
        assertEquals(1L, settings.getLong("user_id", 0))

        setting("base_url", stub.url)
        click("Повторить")
        waitText("Kirito")
        clickIcon("vector_exit_app")
        waitText("Выйти из аккаунта?")
        click("Подтвердить")
        waitText("Вы не вошли в аккаунт")
        // After an accepted sign out, the user id is 0 and the token reads as null.
        assertEquals(0L, settings.getLong("user_id", 0))
        assertNull(preferences.token)
    }

    @Test
    fun readMarkDeleteSwitchPagesDeleteAllAndAnswerInADialog() {
        // Three messages are unread (hello, the notification and the news) and one, the spam, is
        // read.
        val hello = stub.message("private", 2, 1, "Привет")
        stub.message("private", 2, 1, "Спам").read = true
        stub.message("notifications", 2, 1, "Заявка в друзья")
        stub.message("news", 2, 1, "Новая серия")
        openProfile()
        waitText("3") // the unread count, loaded after the profile
        setting("base_url", closed)
        clickIcon("vector_mail")
        waitText("Не удалось загрузить данные")
        setting("base_url", stub.url)
        click("Повторить")
        waitText("Привет")
        clickIcon("vector_check")
        compose.waitUntil { hello.read }
        // Index 1 is the second row's trash icon, the one for the spam.
        clickIcon("vector_trash", 1)
        waitText("Удалить сообщение?")
        click("Подтвердить")
        waitText("Спам", false)

        click("Уведомления")
        waitText("Заявка в друзья")
        clickIcon("vector_trash", 1) // after the list: the top bar's, for all of them
        waitText("Вы уверены, что хотите удалить все уведомления?")
        click("Подтвердить")
        waitText("Заявка в друзья", false)

        click("Личные")
        waitText("Привет")
        // Tapping a private message opens the dialog with its sender.
        click("Привет")
        waitText("Asuna")
        compose.onNodeWithText("Введите сообщение").performTextInput("Ответ")
        clickIcon("vector_send")
        compose.waitUntil { compose.onAllNodesWithText("Ответ").fetchSemanticsNodes().size == 1 }
        // The stub received the reply from user 1 to user 2.
        assert(stub.messages.any { it.from == 1L && it.to == 2L && it.body == "Ответ" })
        // The first back closes the dialog and the mail title returns. The second leaves mail,
        // where only the news is still unread, so 0 + 1 + 0 gives 1.
        back()
        waitText("Почта")
        back()
        waitText("1")
    }
}
