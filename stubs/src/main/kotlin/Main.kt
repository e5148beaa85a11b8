// Stand-in for the app's backend (stubs/): the HTTP server, routing, sign-in and error bodies.
// Start: java -jar stubs/target/garsavik-stub.jar [port=8080] [advertised versionCode=9]
package stub

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonParseException
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.LocalDate
import java.time.LocalDateTime
import java.util.UUID

val gson: Gson = GsonBuilder().serializeNulls().disableHtmlEscaping().create()

/** A body that is not JSON: a PDF, a bill, the APK. */
class Raw(val bytes: ByteArray, val contentType: String, val fileName: String? = null)

/** One request: its query, body and (once signed in) its user. */
class Call(val ex: HttpExchange) {
    val query: Map<String, List<String>> = (ex.requestURI.rawQuery ?: "").split('&').filter { it.isNotEmpty() }
        .map { it.substringBefore('=').dec() to it.substringAfter('=', "").dec() }
        .groupBy({ it.first }, { it.second })
    val body: ByteArray by lazy { ex.requestBody.readBytes() }
    lateinit var user: User

    fun q(name: String): String? = query[name]?.firstOrNull()?.takeIf { it.isNotBlank() }
    fun int(name: String): Int = q(name)?.toIntOrNull() ?: throw Fail(400, "Missing or bad '$name'.")
    /** Repeated parameters (Retrofit's List<Int>); a comma list is accepted too. */
    fun ints(name: String): List<Int> = query[name].orEmpty().flatMap { it.split(',') }.mapNotNull { it.trim().toIntOrNull() }
    fun range() = range(q("preset"), q("from"), q("to"))
    fun <T> json(type: Class<T>): T = gson.fromJson(String(body, Charsets.UTF_8), type) ?: throw Fail(400, "Missing JSON body.")

    private fun String.dec() = URLDecoder.decode(this, Charsets.UTF_8)
}

class Route(val method: String, path: String, val open: Boolean, val run: (Call, MatchResult) -> Any) {
    val regex = Regex(path)
}

private fun get(path: String, open: Boolean = false, run: (Call, MatchResult) -> Any) = Route("GET", path, open, run)
private fun post(path: String, open: Boolean = false, run: (Call, MatchResult) -> Any) = Route("POST", path, open, run)

val routes = listOf(
    get("/api/health", true) { _, _ -> mapOf("status" to "ok") },
    get("/api/app/version", true) { c, _ -> appVersion(c) },
    get("/api/app/apk", true) { _, _ -> Raw(resource("placeholder.apk"), "application/vnd.android.package-archive", "garsavik.apk") },
    post("/api/auth/login", true) { c, _ -> login(c) },
    get("/api/me") { c, _ -> me(c.user) },
    post("/api/auth/change-password") { c, _ -> changePassword(c) },
    get("/api/daily/context") { c, _ -> dailyContext(c) },
    get("/api/daily/attachment") { c, _ -> attachment(c) },
    post("/api/daily/scan-bill") { c, _ -> scanBill(c) },
    get("/api/daily") { c, _ -> dailyList(c) },
    post("/api/daily") { c, _ -> saveDaily(c) },
    get("/api/daily/(\\d+)") { c, m -> dailyDetail(c, m.groupValues[1].toInt()) },
    get("/api/dashboard") { c, _ -> dashboard(c) },
    get("/api/reports") { c, _ -> reportList(c) },
    get("/api/reports/([\\w-]+)/options") { c, m -> reportOptions(c, m.groupValues[1]) },
    get("/api/reports/([\\w-]+)/pdf") { c, m -> Raw(renderPdf(report(c, m.groupValues[1])), "application/pdf", "${m.groupValues[1]}.pdf") },
    get("/api/reports/([\\w-]+)") { c, m -> report(c, m.groupValues[1]) },
    post("/api/assistant/ask") { c, _ -> ask(c) },
    get("/api/monthclose/readiness") { c, _ -> readiness(c) },
    post("/api/monthclose/close") { c, _ -> closeMonth(c) },
    post("/api/monthclose/reopen") { c, _ -> reopenMonth(c) },
)

fun resource(name: String): ByteArray =
    Route::class.java.getResourceAsStream("/$name")?.use { it.readBytes() } ?: throw Fail(404, "$name is missing.")

/** The APK link is absolute and points back at this server, as the phone reached it. */
fun appVersion(c: Call): AppVersionInfo {
    val v = Db.seed.appVersion
    val host = c.ex.requestHeaders.getFirst("Host") ?: "127.0.0.1:${c.ex.localAddress.port}"
    return AppVersionInfo(Db.versionCode, v.versionName, v.notes, "http://$host/api/app/apk", v.mandatory)
}

/** Disabled users and an ended subscription are refused with the codes the app signs out on. */
fun checkAllowed(u: User) {
    if (u.disabled) throw Fail(403, "Your user has been disabled. Ask the owner.", "USER_DISABLED")
    if (LocalDate.parse(Db.seed.company.subscriptionEnd) < today())
        throw Fail(403, "The company's subscription has ended.", "EXPIRED")
}

fun login(c: Call): LoginResponse {
    val r = c.json(LoginRequest::class.java)
    val u = Db.seed.users.find { it.email.equals(r.email.trim(), true) && it.password == r.password }
        ?: throw Fail(401, "Wrong email or password.")
    checkAllowed(u)
    val token = UUID.randomUUID().toString().replace("-", "")
    val expires = LocalDateTime.now().withNano(0).plusDays(30)
    Db.tokens[token] = u.id to expires
    return LoginResponse(token, expires.toString(), me(u))
}

fun auth(c: Call): User {
    val token = c.ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim()
    val (id, expires) = Db.tokens[token] ?: throw Fail(401, "Please sign in.")
    if (expires < LocalDateTime.now()) throw Fail(401, "Your session has expired. Please sign in again.")
    val u = Db.seed.users.first { it.id == id }
    checkAllowed(u)
    return u
}

fun changePassword(c: Call): Map<String, Any> {
    val r = c.json(ChangePasswordRequest::class.java)
    if (r.currentPassword != c.user.password) throw Fail(400, "The current password is wrong.")
    if (r.newPassword.length < 6) throw Fail(400, "The new password needs at least 6 characters.")
    c.user.password = r.newPassword
    return mapOf("ok" to true)
}

fun handle(ex: HttpExchange) {
    var status = 200
    val out: Any = try {
        val c = Call(ex)
        val path = ex.requestURI.path.trimEnd('/')
        val hits = routes.filter { it.regex.matches(path) }
        val route = hits.find { it.method == ex.requestMethod } ?: throw Fail(404, "No such call: ${ex.requestMethod} $path")
        if (!route.open) c.user = auth(c)
        route.run(c, route.regex.matchEntire(path)!!)
    } catch (e: Fail) {
        status = e.status; ApiError(e.code, e.message)
    } catch (e: JsonParseException) {
        status = 400; ApiError("BAD_JSON", "Bad JSON: ${e.message}")
    } catch (e: IllegalArgumentException) {
        status = 400; ApiError("BAD_REQUEST", e.message ?: "Bad request.")
    } catch (e: Exception) {
        e.printStackTrace(); status = 500; ApiError("ERROR", e.toString())
    }
    val bytes = if (out is Raw) out.bytes else gson.toJson(out).toByteArray()
    ex.responseHeaders.add("Content-Type", if (out is Raw) out.contentType else "application/json; charset=utf-8")
    if (out is Raw && out.fileName != null) ex.responseHeaders.add("Content-Disposition", "inline; filename=\"${out.fileName}\"")
    ex.sendResponseHeaders(status, bytes.size.toLong())
    ex.responseBody.use { it.write(bytes) }
    println("${ex.requestMethod} ${ex.requestURI} -> $status")
}

/**
 * No executor is set, so the server runs one request at a time on its own thread: the in-memory
 * state needs no locking.
 */
fun main(args: Array<String>) {
    val port = args.getOrNull(0)?.toInt() ?: 8080
    Db.seed = gson.fromJson(String(resource("seed.json"), Charsets.UTF_8), Seed::class.java)
    Db.versionCode = (args.getOrNull(1) ?: System.getenv("GARSAVIK_VERSION_CODE"))?.toInt() ?: Db.seed.appVersion.versionCode
    val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    server.createContext("/", ::handle)
    server.start()
    println("Backend stand-in listening on http://127.0.0.1:$port/ (advertised versionCode ${Db.versionCode})")
}
