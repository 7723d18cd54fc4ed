/*
 * Stand-in for the app's backend (no server can be had here): a small working server on the JDK's
 * com.sun.net.httpserver, written from the app's calls (PublicApi, SignApi and the DTOs in
 * network/). Accounts with salted PBKDF2 password hashes, short-lived access tokens and rotating
 * refresh tokens, labels, recordings with their review state, and the latest model and app release
 * from files given at start.
 */
package com.dravaria.signtranslator.server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/** A published file: the model (with its labels and sampling) or an app release. */
class Published(val file: File, val version: Int, val meta: JsonObject) {
    companion object {
        /**
         * Reads a publication from a JSON file: "file" (beside it), "version" (a model's) or
         * "version_code" (a release's), and the rest as its metadata.
         */
        fun from(json: File): Published {
            val meta = Json.parseToJsonElement(json.readText()).jsonObject
            val version = (meta["version"] ?: meta["version_code"])?.jsonPrimitive?.contentOrNull?.toInt()
                ?: throw IllegalArgumentException("No version in $json")
            val file = File(json.absoluteFile.parentFile, meta.getValue("file").jsonPrimitive.content)
            return Published(file, version, JsonObject(meta - setOf("file", "version", "version_code")))
        }
    }
}

class BackendServer(
    /** Emails whose accounts are contributors. */
    private val contributors: Set<String> = emptySet(),
    labels: List<String> = emptyList(),
    private val accessTtlMs: Long = 15 * 60_000L,
) {
    private class Account(val id: String, val name: String, val email: String, val salt: ByteArray, val hash: ByteArray)
    private class Token(val userId: String, val expiresAt: Long)
    private class Recording(val id: Long, val userId: String, val clientId: String, var status: String)

    private val accounts = ConcurrentHashMap<String, Account>()
    private val access = ConcurrentHashMap<String, Token>()
    private val refresh = ConcurrentHashMap<String, String>()
    private val labels = labels.mapIndexed { i, text -> (i + 1L) to text }.toMap()
    private val recordings = ConcurrentHashMap<String, Recording>()
    private val random = SecureRandom()
    @Volatile var model: Published? = null
    @Volatile var release: Published? = null

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    val baseUrl: String get() = "http://localhost:${server.address.port}/"

    fun start(): BackendServer = apply {
        server.createContext("/") { ex -> ex.use { handle(it) } }
        server.start()
    }

    fun stop() = server.stop(0)

    fun recordingsOf(email: String): List<String> =
        recordings.values.filter { r -> accounts[email]?.id == r.userId }.map { it.status }

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path.trimEnd('/')
        val method = ex.requestMethod
        try {
            when {
                method == "POST" && path == "/api/v1/auth/register" -> register(ex)
                method == "POST" && path == "/api/v1/auth/login" -> login(ex)
                method == "POST" && path == "/api/v1/auth/logout" -> {
                    refresh.remove(body(ex).str("refresh"))
                    send(ex, 204, null)
                }
                method == "POST" && path == "/api/v1/auth/refresh" -> {
                    val userId = refresh.remove(body(ex).str("refresh")) ?: return error(ex, 401, "invalid_token")
                    val tokens = issue(userId)
                    send(ex, 200, buildJsonObject { put("access", tokens.first); put("refresh", tokens.second) })
                }
                method == "GET" && path == "/api/v1/app/latest" -> latest(ex, release, releaseJson())
                method == "GET" && path.startsWith("/files/") -> file(ex, path.removePrefix("/files/"))
                else -> authenticated(ex, method, path)
            }
        } catch (e: IllegalArgumentException) {
            error(ex, 400, "bad_request")
        }
    }

    private fun authenticated(ex: HttpExchange, method: String, path: String) {
        val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        val session = token?.let { access[it] }
        if (session == null || session.expiresAt < System.currentTimeMillis()) return error(ex, 401, "invalid_token")
        val user = accounts.values.first { it.id == session.userId }
        when {
            method == "GET" && path == "/api/v1/me" -> send(ex, 200, userJson(user))
            method == "GET" && path == "/api/v1/labels" -> send(ex, 200, buildJsonArray {
                labels.forEach { (id, text) -> add(buildJsonObject { put("id", id); put("text", text) }) }
            })
            method == "POST" && path == "/api/v1/recordings" -> record(ex, user)
            method == "GET" && path == "/api/v1/recordings/summary" -> {
                val mine = recordings.values.filter { it.userId == user.id }.groupingBy { it.status }.eachCount()
                send(ex, 200, buildJsonObject {
                    put("pending", mine["pending"] ?: 0); put("approved", mine["approved"] ?: 0); put("rejected", mine["rejected"] ?: 0)
                })
            }
            method == "GET" && path == "/api/v1/model/latest" -> latest(ex, model, model?.let { modelJson(it) })
            else -> error(ex, 404, "not_found")
        }
    }

    private fun register(ex: HttpExchange) {
        val b = body(ex)
        val name = b.str("display_name")?.trim().orEmpty()
        val email = b.str("email")?.trim()?.lowercase().orEmpty()
        val password = b.str("password").orEmpty()
        when {
            name.length !in 2..50 -> return error(ex, 400, "invalid_name")
            !EMAIL.matches(email) -> return error(ex, 400, "invalid_email")
            password.length < 8 || password.isBlank() -> return error(ex, 400, "weak_password")
        }
        val salt = ByteArray(16).also(random::nextBytes)
        val account = Account(UUID.randomUUID().toString(), name, email, salt, hash(password, salt))
        if (accounts.putIfAbsent(email, account) != null) return error(ex, 409, "email_taken")
        signedIn(ex, 201, account)
    }

    private fun login(ex: HttpExchange) {
        val b = body(ex)
        val account = accounts[b.str("email")?.trim()?.lowercase().orEmpty()]
        if (account == null || !MessageDigest.isEqual(account.hash, hash(b.str("password").orEmpty(), account.salt))) {
            return error(ex, 401, "wrong_credentials")
        }
        signedIn(ex, 200, account)
    }

    private fun signedIn(ex: HttpExchange, status: Int, account: Account) {
        val (a, r) = issue(account.id)
        send(ex, status, buildJsonObject { put("user", userJson(account)); put("access", a); put("refresh", r) })
    }

    private fun record(ex: HttpExchange, user: Account) {
        val b = body(ex)
        val clientId = b.str("client_id") ?: return error(ex, 400, "invalid_recording")
        val labelId = b["label_id"]?.jsonPrimitive?.contentOrNull?.toLongOrNull()
        if (labelId == null || labelId !in labels) return error(ex, 422, "unknown_label")
        val frames = b["frames"] as? kotlinx.serialization.json.JsonArray
        if (frames.isNullOrEmpty()) return error(ex, 422, "invalid_recording")
        // The same client recording id stores once, so a retried upload is not counted twice.
        val rec = recordings.computeIfAbsent("${user.id}/$clientId") { Recording(recordings.size + 1L, user.id, clientId, "pending") }
        send(ex, 201, buildJsonObject { put("id", rec.id); put("client_id", clientId); put("status", rec.status) })
    }

    private fun latest(ex: HttpExchange, published: Published?, json: JsonObject?) =
        if (published == null || json == null) send(ex, 204, null) else send(ex, 200, json)

    private fun modelJson(p: Published) = JsonObject(p.meta + buildJsonObject {
        put("version", p.version); put("sha256", sha256(p.file)); put("download_url", "${baseUrl}files/model")
    })

    private fun releaseJson() = release?.let { p ->
        JsonObject(p.meta + buildJsonObject {
            put("version_code", p.version); put("sha256", sha256(p.file)); put("size", p.file.length())
            put("download_url", "${baseUrl}files/release")
        })
    }

    private fun file(ex: HttpExchange, name: String) {
        val f = when (name) { "model" -> model?.file; "release" -> release?.file; else -> null }
            ?: return error(ex, 404, "not_found")
        ex.sendResponseHeaders(200, f.length())
        ex.responseBody.use { out -> f.inputStream().use { it.copyTo(out) } }
    }

    private fun issue(userId: String): Pair<String, String> {
        val a = UUID.randomUUID().toString()
        val r = UUID.randomUUID().toString()
        access[a] = Token(userId, System.currentTimeMillis() + accessTtlMs)
        refresh[r] = userId
        return a to r
    }

    private fun userJson(a: Account) = buildJsonObject {
        put("id", a.id); put("display_name", a.name); put("email", a.email)
        put("role", if (a.email in contributors) "contributor" else "user")
    }

    private fun body(ex: HttpExchange): JsonObject =
        Json.parseToJsonElement(ex.requestBody.readBytes().decodeToString().ifBlank { "{}" }).jsonObject

    private fun JsonObject.str(key: String): String? = this[key]?.jsonPrimitive?.contentOrNull

    private fun error(ex: HttpExchange, status: Int, code: String) =
        send(ex, status, buildJsonObject { put("error", code) })

    private fun send(ex: HttpExchange, status: Int, json: JsonElement?) {
        if (json == null) {
            ex.sendResponseHeaders(status, -1)
            return
        }
        val bytes = json.toString().toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun hash(password: String, salt: ByteArray): ByteArray =
        SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
            .generateSecret(PBEKeySpec(password.toCharArray(), salt, 10_000, 256)).encoded

    private fun sha256(f: File) = MessageDigest.getInstance("SHA-256").digest(f.readBytes()).joinToString("") { "%02x".format(it) }

    private companion object {
        val EMAIL = Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$")
    }
}
