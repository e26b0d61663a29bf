package org.cyvolor.shikiapp

import android.content.Intent
import android.net.Uri
import org.cyvolor.shikiapp.di.preferences
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class ProfileTest : AppTest() {
    private fun deepLink(code: String) =
        launch(Intent(Intent.ACTION_VIEW, Uri.parse("shikiapp://oauth?code=$code"), context, MainActivity::class.java))

    @Test
    fun signInOpensAuthorizePageAndTheRedirectShowsTheProfile() {
        seedUsers()
        setting("client_id", "app id")
        launch()
        click("Профиль")
        waitText("Вы не вошли в аккаунт")
        click("Войти")
        val browser = shadowOf(context).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)
        assertTrue(browser.dataString!!.startsWith("${stub.url}/oauth/authorize?client_id=app%20id&redirect_uri=shikiapp"))

        deepLink(stub.code(1))
        listOf("Kirito", "Мастера меча", "Asuna", "Клуб мечников", "Просмотрено 12 эпизодов", "Asuna: Привет, сосед!")
            .forEach(::waitText)
        assertEquals(1L, settings.getLong("user_id", 0))
    }

    @Test
    fun refusedCodeStaysSignedOut() {
        seedUsers()
        deepLink("forged")
        waitText("Вы не вошли в аккаунт")
        assertEquals(0L, settings.getLong("user_id", 0))
    }

    @Test
    fun storedTokenLoadsProfileThenUnreadCount() {
        seedUsers()
        signedIn(1)
        stub.message("private", 2, 1, "Привет")
        stub.message("news", 2, 1, "Новая серия")
        launch()
        click("Профиль")
        waitText("Kirito")
        waitText("2")
    }

    @Test
    fun signOutClearsTheTokenOnlyOnAnOkReply() {
        seedUsers()
        signedIn(1)
        launch()
        click("Профиль")
        waitText("Kirito")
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
        assertEquals(0L, settings.getLong("user_id", 0))
        assertNull(preferences.token)
    }
}
