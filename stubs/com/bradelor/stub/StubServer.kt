// Stand-in of the family home server, for the tests and the start runner only (never part of the app).
// JDK com.sun.net.httpserver + Gson, data kept in memory, listening on 127.0.0.1 on a free port.
// `val server = StubServer.start()` → server.baseUrl ("http://127.0.0.1:<port>/"), server.stop().
// The app reaches it only through its own server-address setting (SessionManager.baseUrl).
package com.bradelor.stub

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors

/** A family account the stub knows; id is "u-<username>". */
class StubUser(
    val username: String,
    val password: String,
    val role: String = "member",
    val displayName: String = username,
) {
    val id: String get() = "u-$username"
    internal fun json() = mapOf("id" to id, "username" to username, "display_name" to displayName, "role" to role)
}

/** An answer: status, content type and body bytes, plus extra headers. */
internal class Reply(
    val status: Int,
    val body: ByteArray,
    val type: String = "application/json; charset=utf-8",
    val headers: Map<String, String> = emptyMap(),
)

/** One request as the routes see it: method, path segments after "api/", decoded query, body. */
internal class Req(val method: String, val segs: List<String>, val query: Map<String, String>, val bytes: ByteArray,
                   val contentType: String, val user: StubUser?, val cookieToken: String?) {
    fun q(name: String): String? = query[name]?.takeIf { it.isNotBlank() }
    fun json(): JsonObject = runCatching { JsonParser.parseString(String(bytes, Charsets.UTF_8)).asJsonObject }
        .getOrElse { JsonObject() }
    val isJson: Boolean get() = contentType.startsWith("application/json")
    /** True when the method is [m] and the segments match [pat] ("*" matches any one segment). */
    fun at(m: String, vararg pat: String): Boolean =
        method == m && segs.size == pat.size && pat.indices.all { pat[it] == "*" || pat[it] == segs[it] }
}

class StubServer private constructor(val users: List<StubUser>) {
    internal val gson = Gson()
    internal val lock = Any()
    internal val store = Store()
    private val sessions = ConcurrentHashMap<String, String>() // token → user id
    private val http: HttpServer = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    private val pool = Executors.newFixedThreadPool(8)

    /** Base URL ending in "/", e.g. http://127.0.0.1:41234/ */
    val baseUrl: String = "http://127.0.0.1:${http.address.port}/"

    /** While true every request is dropped without an answer, as if the server were unreachable. */
    @Volatile var offline: Boolean = false

    /** Requests, as "METHOD /path", whose next arrival gets a 500 instead of an answer (once each). */
    val failOnce: MutableSet<String> = java.util.concurrent.ConcurrentHashMap.newKeySet()

    /** Requests seen, as "METHOD /path" (no query), oldest first. */
    val requests: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())

    init {
        http.executor = pool
        http.createContext("/") { ex -> serve(ex) }
        http.start()
    }

    fun stop() {
        http.stop(0)
        pool.shutdownNow()
    }

    // ---- helpers for tests: look at and seed what the server holds ----

    fun user(username: String): StubUser = users.first { it.username == username }
    fun entries(): List<StubEntry> = synchronized(lock) { store.entries.toList() }
    fun folders(): List<StubFolder> = synchronized(lock) { store.folders.toList() }
    fun shares(): List<StubShare> = synchronized(lock) { store.shares.toList() }
    fun reminderRecords(): List<StubRecord> = synchronized(lock) { store.records.toList() }
    fun profiles(): Map<String, JsonObject> = synchronized(lock) { store.profiles.toMap() }
    fun dismissed(username: String): Set<String> = synchronized(lock) { store.dismissed[user(username).id].orEmpty().toSet() }
    fun vault(username: String): StubVault? = synchronized(lock) { store.vaults[user(username).id] }
    fun fileBytes(path: String): ByteArray? = synchronized(lock) { store.files[path]?.bytes }

    /** Marks [username]'s vault reset, as an admin does when the master password is forgotten. */
    fun resetVault(username: String) = synchronized(lock) { store.vaults[user(username).id]?.reset = true }

    /** Ends every session on the server side: the app's next request gets a 401. */
    fun dropSessions() = sessions.clear()

    /** Stores an entry owned by [username]; [file] becomes its original file. */
    fun addEntry(username: String, type: String, title: String, content: String = "", metadata: Map<String, Any?> = emptyMap(),
                 folderId: String? = null, file: ByteArray? = null, ext: String = "bin"): StubEntry = synchronized(lock) {
        val e = store.newEntry(user(username).id, type, title, content, gson.toJsonTree(metadata).asJsonObject, folderId)
        if (file != null) store.setFile(e, file, ext)
        e
    }

    fun addFolder(username: String, type: String, name: String, parentId: String? = null): StubFolder = synchronized(lock) {
        StubFolder(newId(), user(username).id, type, name, parentId).also { store.folders += it }
    }

    fun addRecord(kind: String, title: String, member: String = "", dueDate: String = "", birthday: String = "",
                  calendar: String = "solar", remindDays: Int = 0): StubRecord = synchronized(lock) {
        StubRecord(newId(), kind, title, member, dueDate, birthday, calendar, false, remindDays, "", "manual", now(), now())
            .also { store.records += it }
    }

    // ---- HTTP plumbing ----

    private fun serve(ex: HttpExchange) {
        if (offline) { ex.close(); return }
        val reply = try {
            val uri = ex.requestURI
            requests += "${ex.requestMethod} ${uri.rawPath}"
            val segs = uri.rawPath.trim('/').split('/').map { URLDecoder.decode(it.replace("+", "%2B"), "UTF-8") }
            val query = uri.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
                val k = it.substringBefore('=')
                URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
            }
            val token = ex.requestHeaders["Cookie"].orEmpty().flatMap { it.split(';') }.map { it.trim() }
                .firstOrNull { it.startsWith("bradelor_session=") }?.substringAfter('=')
            val user = token?.let { sessions[it] }?.let { id -> users.firstOrNull { it.id == id } }
            val bytes = ex.requestBody.readBytes()
            val type = ex.requestHeaders.getFirst("Content-Type").orEmpty()
            if (failOnce.remove("${ex.requestMethod} ${uri.rawPath}")) err(500, "server error")
            else if (segs.firstOrNull() != "api") err(404, "not found")
            else route(Req(ex.requestMethod, segs.drop(1), query, bytes, type, user, token))
        } catch (e: Exception) {
            err(500, e.toString())
        }
        ex.responseHeaders.add("Content-Type", reply.type)
        reply.headers.forEach { (k, v) -> ex.responseHeaders.add(k, v) }
        ex.sendResponseHeaders(reply.status, if (reply.body.isEmpty()) -1 else reply.body.size.toLong())
        if (reply.body.isNotEmpty()) ex.responseBody.use { it.write(reply.body) }
        ex.close()
    }

    internal fun ok(body: Any = mapOf("ok" to true)) = Reply(200, gson.toJson(body).toByteArray())
    internal fun err(status: Int, msg: String) = Reply(status, gson.toJson(mapOf("error" to msg)).toByteArray())

    private fun route(r: Req): Reply {
        if (r.at("POST", "auth", "login")) return login(r)
        val me = r.user ?: return err(401, "未登录或会话已过期")
        return synchronized(lock) {
            when {
                r.at("POST", "auth", "logout") -> {
                    r.cookieToken?.let { sessions.remove(it) }
                    Reply(200, gson.toJson(mapOf("ok" to true)).toByteArray(),
                        headers = mapOf("Set-Cookie" to "bradelor_session=; Path=/; Max-Age=0"))
                }
                r.at("GET", "auth", "me") -> ok(mapOf("user" to me.json()))
                r.at("GET", "users") -> ok(mapOf("users" to users.map { it.json() }))
                else -> entryRoute(r, me) ?: otherRoute(r, me) ?: err(404, "no route ${r.method} ${r.segs.joinToString("/")}")
            }
        }
    }

    private fun login(r: Req): Reply {
        val body = r.json()
        val name = body.get("username")?.asString.orEmpty().trim()
        val pass = body.get("password")?.asString.orEmpty()
        val u = users.firstOrNull { it.username == name && it.password == pass } ?: return err(401, "用户名或密码错误")
        val token = UUID.randomUUID().toString()
        sessions[token] = u.id
        return Reply(200, gson.toJson(mapOf("ok" to true, "user" to u.json())).toByteArray(),
            headers = mapOf("Set-Cookie" to "bradelor_session=$token; Path=/; HttpOnly"))
    }

    /** Resolves an `as` value (user id or user name). */
    internal fun userOf(idOrName: String?): StubUser? =
        idOrName?.let { v -> users.firstOrNull { it.id == v || it.username == v } }

    companion object {
        /** An admin and a member: admin/admin123 and mom/mom123. */
        val DEFAULT_USERS = listOf(
            StubUser("admin", "admin123", "admin", "管理员"),
            StubUser("mom", "mom123", "member", "妈妈"),
        )

        fun start(users: List<StubUser> = DEFAULT_USERS): StubServer = StubServer(users)
    }
}
