// A stand-in for the anime catalogue web service: in memory on 127.0.0.1, only the endpoints the app calls,
// seeded by its caller. Codes and tokens are checked, mail stored, marked, deleted and sent, pages cut from lists.
package stubs

import com.sun.net.httpserver.*
import java.net.*
import java.util.UUID
import kotlin.random.Random
import kotlinx.serialization.json.*

class StubServer(private val random: Random = Random.Default) {
    class User(
        val id: Long, val nickname: String, val clubs: List<String> = listOf(), val friends: List<Long> = listOf(),
        val favourites: List<String> = listOf(), val history: List<String> = listOf(),
        val comments: List<Pair<Long, String>> = listOf()
    )

    class Anime(val id: Long, val name: String, val status: String, val airedOn: String)

    class Message(val id: Long, val type: String, val from: Long, val to: Long, val body: String, var read: Boolean = false)

    val users = mutableMapOf<Long, User>()
    val animes = mutableListOf<Anime>()
    val messages = mutableListOf<Message>()
    private val codes = mutableMapOf<String, Long>()
    private val tokens = mutableMapOf<String, Long>()
    private var lastId = 0L
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val url get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { exchange -> exchange.run { try { handle(this) } finally { close() } } }
        server.start()
    }

    fun stop() = server.stop(0)

    // The one-time code that the sign-in page hands to the redirect.
    fun code(user: Long) = UUID.randomUUID().toString().also { codes[it] = user }

    fun token(user: Long) = UUID.randomUUID().toString().also { tokens[it] = user }

    fun message(type: String, from: Long, to: Long, body: String) =
        Message(++lastId, type, from, to, body).also { messages += it }

    private fun handle(exchange: HttpExchange) {
        val body = exchange.requestBody.readBytes().decodeToString()
        val params = form(exchange.requestURI.rawQuery) + form(body)
        val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        val (status, reply) = runCatching { 200 to route(exchange.requestMethod, exchange.requestURI.path, params, token) }
            .getOrElse { (if (it is SecurityException) 401 else 404) to mapOf("error" to it.message) }
        val bytes = json(reply).toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    // Form and query fields; message[body] is read as body.
    private fun form(text: String?) = text.orEmpty().split("&").filter { "=" in it }.associate {
        val (key, value) = URLDecoder.decode(it, "UTF-8").split("=", limit = 2)
        key.substringAfter("[").removeSuffix("]") to value
    }

    private fun json(value: Any?): JsonElement = when (value) {
        is Map<*, *> -> JsonObject(value.entries.associate { "${it.key}" to json(it.value) })
        is List<*> -> JsonArray(value.map(::json))
        is Number -> JsonPrimitive(value)
        is Boolean -> JsonPrimitive(value)
        else -> JsonPrimitive(value?.toString())
    }

    private fun route(method: String, path: String, params: Map<String, String>, token: String?): Any {
        if (path == "/oauth/token") {
            // Only the code is checked here, and it can be used once. grant_type, the client
            // credentials and redirect_uri are ignored, whereas an OAuth 2.0 token endpoint must
            // verify them. A bad code is answered with 401 here, where OAuth 2.0 specifies 400 for
            // invalid_grant.
            val user = codes.remove(params["code"]) ?: throw SecurityException("invalid_grant")
            return mapOf("access_token" to token(user), "token_type" to "Bearer")
        }
        if (path == "/api/animes") return animes(params).map {
            // Every anime gets the same fixed kind and score in this stub, whereas the catalogue
            // reports each title's own kind and score.
            mapOf("id" to it.id, "name" to it.name, "kind" to "tv", "score" to "7.5", "status" to it.status, "aired_on" to it.airedOn)
        }
        val me = tokens[token]?.let(users::get) ?: throw SecurityException("invalid_token")
        val parts = path.split("/").drop(2) + ""
        val mail = messages.filter { it.to == me.id }
        fun own(id: String?) = require(id == "${me.id}") { "forbidden" }
        return when {
            path == "/api/users/whoami" -> user(me)
            path == "/api/users/sign_out" -> tokens.remove(token).let { mapOf<String, Any>() }
            path == "/api/comments" -> own(params["commentable_id"]).let {
                me.comments.map { (author, text) -> mapOf("body" to text, "user" to user(users.getValue(author))) }
            }
            parts[0] == "users" -> own(parts[1]).let {
                when (parts[2]) {
                    "" -> user(me)
                    "clubs" -> me.clubs.map { mapOf("name" to it) }
                    "friends" -> me.friends.map { user(users.getValue(it)) }
                    "history" -> me.history.map { mapOf("description" to it) }
                    "favourites" -> mapOf("animes" to me.favourites.map { mapOf("name" to it) })
                    "messages" -> mail.filter { it.type == params["type"] }.map(::message)
                    "unread_messages" -> listOf("messages" to "private", "news" to "news", "notifications" to "notifications")
                        .associate { (key, type) -> key to mail.count { it.type == type && !it.read } }
                    else -> throw NoSuchElementException(path)
                }
            }
            path == "/api/messages/mark_read" -> {
                val ids = params.getValue("ids").split(",").map(String::toLong)
                mail.filter { it.id in ids }.forEach { it.read = params["is_read"] == "1" }
                mapOf<String, Any>()
            }
            path == "/api/messages/delete_all" -> messages.removeAll(mail.filter { it.type == params["type"] })
            path == "/api/messages" && method == "POST" -> own(params["from_id"]).let {
                message(message("private", me.id, users.getValue(params.getValue("to_id").toLong()).id, params.getValue("body")))
            }
            parts[0] == "messages" && method == "DELETE" ->
                messages.removeIf { it.id == parts[1].toLong() && me.id in listOf(it.from, it.to) } || throw NoSuchElementException(path)
            parts[0] == "dialogs" -> messages.filter {
                it.type == "private" && setOf(it.from, it.to) == setOf(me.id, parts[1].toLong())
            }.map(::message)
            else -> throw NoSuchElementException(path)
        }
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

    private fun user(user: User) = mapOf("id" to user.id, "nickname" to user.nickname)

    private fun message(message: Message) = mapOf(
        "id" to message.id, "read" to message.read, "body" to message.body, "from" to user(users.getValue(message.from))
    )
}
