package org.cyvolor.shikiapp

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeUp
import kotlin.random.Random
import org.junit.Test
import stubs.StubServer

class CalendarTest : AppTest() {
    // 25 anime, one a year from 2001; the three newest are ongoing.
    private fun seed() = (1..25L).forEach {
        stub.animes += StubServer.Anime(it, "Anime $it", if (it > 22) "ongoing" else "released", "${2000 + it}-01-15")
    }

    private fun rowOf(text: String, title: String, next: String) = compose.run {
        val top = onNodeWithText(title).fetchSemanticsNode().boundsInRoot.bottom
        val bottom = onNodeWithText(next).fetchSemanticsNode().boundsInRoot.top
        onAllNodesWithText(text).fetchSemanticsNodes().any { it.boundsInRoot.center.y in top..bottom }
    }

    @Test
    fun featuredRowsAndAllUpdatesPageByPage() {
        seed()
        launch()
        waitText("Anime 23")
        // Trending shows the ongoing ones with their score, random what the stub's shuffle gave first.
        assert(rowOf("Anime 23", "Сейчас в тренде", "Аниме от рандома"))
        assert(rowOf("★ 7.5", "Сейчас в тренде", "Аниме от рандома"))
        val random = stub.animes.shuffled(Random(1)).first().name
        assert(rowOf(random, "Аниме от рандома", "Обновления аниме"))
        compose.waitUntil { rowOf("Anime 25", "Обновления аниме", "Календарь") }

        // A card and the trending arrow ask for screens this program lacks: the calendar stays.
        compose.onAllNodesWithText("Anime 23")[0].performClick()
        compose.onAllNodes(hasClickAction() and hasContentDescription(""))[1].performClick()
        compose.onAllNodes(hasClickAction() and hasContentDescription(""))[2].performClick()
        compose.onAllNodesWithText("Календарь").assertCountEquals(0)
        val overlay = compose.onNode(hasScrollToIndexAction() and hasAnyDescendant(hasText("tv · зима 2025 · ongoing")))
        compose.waitUntil(20_000) {
            overlay.performTouchInput { swipeUp() }
            compose.onAllNodesWithText("tv · зима 2001 · released").fetchSemanticsNodes().isNotEmpty()
        }
        back()
        waitText("Календарь")

        click("Расписание")
        waitText("На данный момент календарь выхода серий отключён на стороне сервера")
    }

    @Test
    fun failedLoadShowsErrorAndRetryRecovers() {
        seed()
        launch(url = closed)
        waitText("Не удалось загрузить данные")
        setting("base_url", stub.url)
        click("Повторить")
        waitText("Anime 23")
    }
}
