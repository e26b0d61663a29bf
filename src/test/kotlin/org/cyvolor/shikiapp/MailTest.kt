package org.cyvolor.shikiapp

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class MailTest : AppTest() {
    private fun openProfile() {
        seedUsers()
        signedIn(1)
        launch()
        click("Профиль")
        waitText("Kirito")
    }

    private fun gone(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty()
    }

    @Test
    fun readMarkDeleteSwitchPagesAndAnswerInADialog() {
        val hello = stub.message("private", 2, 1, "Привет")
        stub.message("private", 2, 1, "Спам").read = true
        stub.message("news", 2, 1, "Новая серия")
        openProfile()
        waitText("2")
        clickIcon("vector_mail")
        waitText("Привет")

        clickIcon("vector_check")
        compose.waitUntil { hello.read }
        clickIcon("vector_trash", 1)
        waitText("Удалить сообщение?")
        click("Подтвердить")
        gone("Спам")

        click("Новости")
        waitText("Новая серия")
        click("Личные")
        click("Привет")
        waitText("Asuna")
        compose.onNodeWithText("Введите сообщение").performTextInput("Ответ")
        clickIcon("vector_send")
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Ответ").fetchSemanticsNodes().size == 1 }
        assertTrue(stub.messages.any { it.from == 1L && it.to == 2L && it.body == "Ответ" })

        back()
        waitText("Почта")
        back()
        waitText("1")
    }

    @Test
    fun failedLoadRetriesAndNotificationsAreDeletedAfterConfirming() {
        stub.message("notifications", 2, 1, "Заявка в друзья")
        openProfile()
        setting("base_url", closed)
        clickIcon("vector_mail")
        waitText("Не удалось загрузить данные")
        setting("base_url", stub.url)
        click("Повторить")
        click("Уведомления")
        waitText("Заявка в друзья")
        clickIcon("vector_trash")
        waitText("Вы уверены, что хотите удалить все уведомления?")
        click("Подтвердить")
        gone("Заявка в друзья")
        assertEquals(0, stub.messages.size)
    }
}
