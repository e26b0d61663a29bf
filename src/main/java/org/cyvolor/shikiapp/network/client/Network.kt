/*
 * A shared Ktor client over OkHttp sends requests to the stored base address, adds a bearer token
 * once one exists, and decodes JSON replies. Query and form helpers wrap it, and the profile
 * object uses them to trade an authorization code for a token, fetch the current user and sign
 * out.
 */
package org.cyvolor.shikiapp.network.client

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.defaultRequest
import io.ktor.client.request.*
import io.ktor.client.request.forms.submitForm
import io.ktor.http.parameters
import io.ktor.http.userAgent
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.json.*
import org.cyvolor.shikiapp.di.preferences
import org.cyvolor.shikiapp.models.data.Token
import org.cyvolor.shikiapp.models.data.User

object Network {
    // Address and token are read for each request.
    @OptIn(ExperimentalSerializationApi::class)
    val client = HttpClient(OkHttp) {
        // Non-success status codes throw, so callers such as fetch receive them as failures.
        expectSuccess = true
        install(ContentNegotiation) {
            // Fields such as accessToken map to access_token keys, and extra keys are skipped.
            json(Json { ignoreUnknownKeys = true; namingStrategy = JsonNamingStrategy.SnakeCase })
        }
        defaultRequest {
            url(preferences.baseUrl)
            userAgent("ShikiApp")
            // When no token is stored, no Authorization header is added.
            preferences.token?.let { bearerAuth(it.accessToken) }
        }
    }

    /**
     * Reified so that body can decode into the caller's type.
     */
    suspend inline fun <reified T> get(path: String, vararg query: Pair<String, Any>): T =
        client.get(path) { query.forEach { (key, value) -> parameter(key, value) } }.body()

    /**
     * Values become strings, and the raw response is returned for the caller to decode.
     */
    suspend fun post(path: String, vararg form: Pair<String, Any>) =
        client.submitForm(path, parameters { form.forEach { (key, value) -> append(key, "$value") } })

    object profile {
        suspend fun getToken(code: String): Token = preferences.run {
            post(
                "oauth/token", "grant_type" to "authorization_code", "client_id" to clientId,
                "client_secret" to clientSecret, "code" to code, "redirect_uri" to redirectUri
            ).body()
        }

        suspend fun whoAmI() = get<User>("api/users/whoami")

        suspend fun signOut() = client.post("api/users/sign_out")
    }
}
