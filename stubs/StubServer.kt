// A stand-in for the anime catalogue web service, not the real one: it serves, in memory and on
// 127.0.0.1 with a free port, only the endpoints the app calls. Its caller seeds users, anime and
// mail; codes and tokens are checked, messages stored, marked, deleted and sent, dialogs built from
// stored messages and pages cut from stored lists. Used by the tests and the README's start command.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID
import kotlin.random.Random
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

class StubServer(private val random: Random = Random.Default) {
    class User(
        val id: Long,
        val nickname: String,
        val clubs: List<String> = emptyList(),
        val friends: List<Long> = emptyList(),
        val favourites: List<String> = emptyList(),
        val history: List<String> = emptyList(),
        val comments: List<Pair<Long, String>> = emptyList()
    )

    class Anime(val id: Long, val name: String, val status: String, val airedOn: String, val score: String = "7.5")

    class Message(val id: Long, val type: String, val from: Long, val to: Long, val body: String, var read: Boolean = false)

    val users = mutableMapOf<Long, User>()
    val animes = mutableListOf<Anime>()
    val messages = mutableListOf<Message>()
    private val codes = mutableMapOf<String, Long>()
    private val tokens = mutableMapOf<String, Long>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val url get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { exchange -> exchange.run { try { handle(this) } finally { close() } } }
        server.start()
    }

    fun stop() = server.stop(0)

    // What the service's sign-in page hands to the redirect: a one-time code for the user.
    fun code(user: Long) = UUID.randomUUID().toString().also { codes[it] = user }

    fun token(user: Long) = UUID.randomUUID().toString().also { tokens[it] = user }

    fun message(type: String, from: Long, to: Long, body: String) =
        Message((messages.maxOfOrNull { it.id } ?: 0) + 1, type, from, to, body).also { messages += it }

    private fun handle(exchange: HttpExchange) {
        val body = exchange.requestBody.readBytes().decodeToString()
        val params = form(exchange.requestURI.rawQuery) + when {
            body.startsWith("{") -> Json.parseToJsonElement(body).jsonObject.flatMap { (key, value) ->
                ((value as? JsonObject) ?: mapOf(key to value)).map { it.key to it.value.jsonPrimitive.content }
            }.toMap()
            else -> form(body)
        }
        val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        val (status, reply) = runCatching {
            route(exchange.requestMethod, exchange.requestURI.path, params, token)
        }.getOrElse { 400 to error("${it.message}") }
        val bytes = reply.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun form(text: String?) = text.orEmpty().split("&").filter { "=" in it }.associate {
        it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8")
    }

    private fun error(text: String) = buildJsonObject { put("error", text) }

    private fun route(method: String, path: String, params: Map<String, String>, token: String?): Pair<Int, JsonElement> {
        when ("$method $path") {
            "POST /oauth/token" -> {
                val user = codes.remove(params["code"]) ?: return 401 to error("invalid_grant")
                return 200 to buildJsonObject {
                    put("access_token", token(user)); put("refresh_token", UUID.randomUUID().toString())
                    put("token_type", "Bearer")
                }
            }
            "GET /api/animes" -> return 200 to buildJsonArray { animes(params).forEach { add(anime(it)) } }
        }
        val me = tokens[token]?.let(users::get) ?: return 401 to error("invalid_token")
        val parts = path.split("/").drop(2)
        val mail = messages.filter { it.to == me.id }
        val reply: JsonElement = when {
            path == "/api/users/whoami" -> user(me)
            path == "/api/users/sign_out" && method == "POST" -> { tokens.remove(token); buildJsonObject {} }
            path == "/api/comments" -> {
                if (params["commentable_id"] != "${me.id}") return 403 to error("forbidden")
                buildJsonArray {
                    me.comments.forEach { (author, text) ->
                        add(buildJsonObject { put("body", text); put("user", user(users.getValue(author))) })
                    }
                }
            }
            parts[0] == "users" -> {
                if (parts[1] != "${me.id}") return 403 to error("forbidden")
                when (parts.getOrNull(2)) {
                    null -> user(me)
                    "clubs" -> buildJsonArray { me.clubs.forEach { add(buildJsonObject { put("name", it) }) } }
                    "friends" -> buildJsonArray { me.friends.forEach { add(user(users.getValue(it))) } }
                    "history" -> buildJsonArray { me.history.forEach { add(buildJsonObject { put("description", it) }) } }
                    "favourites" -> buildJsonObject {
                        put("animes", buildJsonArray { me.favourites.forEach { add(buildJsonObject { put("name", it) }) } })
                    }
                    "messages" -> buildJsonArray { mail.filter { it.type == params["type"] }.forEach { add(message(it)) } }
                    "unread_messages" -> buildJsonObject {
                        mapOf("messages" to "private", "news" to "news", "notifications" to "notifications")
                            .forEach { (key, type) -> put(key, mail.count { it.type == type && !it.read }) }
                    }
                    else -> return 404 to error("not found")
                }
            }
            path == "/api/messages/mark_read" -> {
                val ids = params.getValue("ids").split(",").map(String::toLong)
                mail.filter { it.id in ids }.forEach { it.read = params["is_read"] == "1" }
                buildJsonObject {}
            }
            path == "/api/messages/delete_all" -> {
                messages.removeAll(mail.filter { it.type == params["type"] })
                buildJsonObject {}
            }
            path == "/api/messages" && method == "POST" -> {
                if (params["from_id"] != "${me.id}") return 403 to error("forbidden")
                val to = users.getValue(params.getValue("to_id").toLong())
                message(message("private", me.id, to.id, params.getValue("body")))
            }
            parts[0] == "messages" && method == "DELETE" -> {
                if (!messages.removeIf { it.id == parts[1].toLong() && me.id in listOf(it.from, it.to) })
                    return 404 to error("not found")
                buildJsonObject {}
            }
            parts[0] == "dialogs" -> buildJsonArray {
                val other = parts[1].toLong()
                messages.filter { it.type == "private" && setOf(it.from, it.to) == setOf(me.id, other) }
                    .forEach { add(message(it)) }
            }
            else -> return 404 to error("not found")
        }
        return 200 to reply
    }

    // Filtered by status, ordered as asked (popularity is the seeded order), then cut to a page.
    private fun animes(params: Map<String, String>): List<Anime> {
        val found = animes.filter { params["status"] in listOf(null, it.status) }
        val ordered = when (params["order"]) {
            "random" -> found.shuffled(random)
            "aired_on" -> found.sortedByDescending { it.airedOn }
            else -> found
        }
        val limit = params["limit"]?.toInt() ?: 50
        return ordered.drop(((params["page"]?.toInt() ?: 1) - 1) * limit).take(limit)
    }

    private fun anime(anime: Anime) = buildJsonObject {
        put("id", anime.id); put("name", anime.name); put("kind", "tv"); put("score", anime.score)
        put("status", anime.status); put("aired_on", anime.airedOn)
        put("image", buildJsonObject { put("original", "/system/animes/original/${anime.id}.jpg") })
    }

    private fun user(user: User) = buildJsonObject {
        put("id", user.id); put("nickname", user.nickname); put("avatar", "$url/avatars/${user.id}.png")
    }

    private fun message(message: Message) = buildJsonObject {
        put("id", message.id); put("read", message.read); put("body", message.body)
        put("from", user(users.getValue(message.from))); put("to", user(users.getValue(message.to)))
    }
}
