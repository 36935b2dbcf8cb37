/*
 * Stand-in for the Drataro backend, which can't be had here: the site and its api/, the Android
 * version-policy and update API hosts, and Mux's stream host (the app moves all of them onto the
 * "drataro.site" setting through BuildEnv.route). Own code: a small HTTPS server on 127.0.0.1
 * (the JDK's HttpsServer) with a self-signed certificate for localhost/127.0.0.1 made at start and
 * trusted by this JVM. Its state lives in memory, seeded from stubs/server/data.json; every answer
 * is computed from that state and the request, and writes change the state.
 *
 * Use from a test, before anything touches DrataroRepository (which reads the site once):
 *   val server = StubServer.shared            // or StubServer.start() for a fresh one
 *   server.code("premium@drataro.test")       // last code "e-mailed" to that address
 * Sessions are the cookie "drataro_session". Google sign-in: the ID token is "google:" + the
 * e-mail of a known account. Codes (registration, account changes, device link, password reset)
 * are 8 digits and land in [outbox] instead of an e-mail.
 */
package com.drataro.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.nio.ByteBuffer
import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.util.concurrent.Executors
import java.util.zip.CRC32
import java.util.zip.Deflater
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull

class StubServer private constructor(private val seed: JsonObject, port: Int?) {
    /** The site's base URL, e.g. https://127.0.0.1/ (port 443) or https://127.0.0.1:PORT/. */
    val url: String
    private val origin: String
    private val http: HttpsServer
    private val lock = Any()
    private val random = SecureRandom()

    // ---- state ----
    private class Profile(val id: String, var name: String, var avatarId: String?, val color: String)
    private class Account(val id: String, var email: String, var name: String, var username: String, var password: String?, var premium: Boolean) {
        var phone = ""
        var theme = "default"
        var primaryAvatar: String? = null
        val alerts = LinkedHashMap<String, Pair<Int, Int>>()                    // title id -> (in app, e-mail)
        val profiles = mutableListOf<Profile>()                                // besides the primary one
        val lists = HashMap<String, MutableList<String>>()                     // viewer scope ("" = primary) -> slugs
        val progress = HashMap<String, LinkedHashMap<String, JsonObject>>()    // viewer scope -> video key -> entry
    }
    private class Ticket(val kind: String, val email: String, val code: String, val accountId: String?, val data: Map<String, String>) {
        val expires = System.currentTimeMillis() + 15 * 60_000
        var tries = 0
    }
    private class Beat(val videoKey: String, var sequence: Int = 0, var totalMs: Long = 0)

    private val accounts = mutableListOf<Account>()
    private val sessions = HashMap<String, String>()          // cookie value -> account id
    private val tickets = HashMap<String, Ticket>()
    private val failures = HashMap<String, MutableList<Long>>() // login -> failed attempt times
    private val engagement = HashMap<String, Beat>()
    private val plays = HashMap<String, Int>()                // title id -> plays
    private val titles = mutableListOf<JsonObject>()
    private val notices = mutableListOf<JsonObject>()
    private val rules = mutableListOf<JsonObject>()
    private val mail = LinkedHashMap<String, String>()
    private var titleFailures = 0
    private var streamsDown = false

    /** Codes the real service would e-mail: address (lower case) -> last code sent to it. */
    val outbox: Map<String, String> get() = synchronized(lock) { LinkedHashMap(mail) }
    fun code(email: String): String? = synchronized(lock) { mail[email.lowercase()] }

    init {
        val keys = keyStore()
        // The default provider: under Robolectric that is Conscrypt, beside which the JDK's own TLS fails to start.
        val ssl = SSLContext.getInstance("TLS")
        ssl.init(KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, PASS) }.keyManagers, null, null)
        http = (if (port != null) HttpsServer.create(InetSocketAddress("127.0.0.1", port), 0) else
            runCatching { HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0) }
                .getOrElse { HttpsServer.create(InetSocketAddress("127.0.0.1", 0), 0) })
        http.httpsConfigurator = HttpsConfigurator(ssl)
        http.executor = Executors.newCachedThreadPool { Thread(it, "drataro-stub").apply { isDaemon = true } }
        http.createContext("/") { handle(it) }
        val bound = http.address.port
        origin = if (bound == 443) "https://127.0.0.1" else "https://127.0.0.1:$bound"
        url = "$origin/"
        trust(keys.getCertificate("stub"))
        reset()
        http.start()
        System.setProperty("drataro.site", url)
    }

    fun stop() = http.stop(0)

    /** Drops every change and reloads the seed data. */
    fun reset() = synchronized(lock) {
        listOf(accounts, titles, notices, rules).forEach { it.clear() }
        listOf(sessions, tickets, failures, engagement, plays, mail).forEach { it.clear() }
        titleFailures = 0
        streamsDown = false
        seed.arr("accounts").map { it.o }.forEach { a ->
            accounts += Account(a.s("id")!!, a.s("email")!!, a.s("name").orEmpty(), a.s("username").orEmpty(), a.s("password"), a.b("premium")).apply {
                theme = a.s("specialTheme") ?: "default"
                a.arr("alerts").forEach { alerts[it.str!!] = 1 to 1 }
                a.arr("profiles").map { it.o }.forEach { profiles += Profile(it.s("id")!!, it.s("name")!!, it.s("avatarId"), it.s("color") ?: COLORS[0]) }
                lists[""] = a.arr("list").map { it.str!! }.toMutableList()
                progress[""] = a.arr("progress").map { it.o }.associateByTo(LinkedHashMap<String, JsonObject>()) { it.s("videoKey")!! }
            }
        }
        titles += seed.arr("titles").map { it.o }
        titles.forEach { plays[it.s("id")!!] = it.i("plays") ?: 0 }
        notices += seed.arr("notices").map { it.o }
        rules += seed["versionPolicy"].objOrEmpty().arr("rules").map { it.o }
    }

    /** Test hook: marks the title, season, episode or extra with [id] released (or not), as the catalog team would. */
    fun release(id: String, released: Boolean = true) = synchronized(lock) {
        fun walk(e: JsonElement): JsonElement = when (e) {
            is JsonObject -> JsonObject(e.mapValues { walk(it.value) }.let { if (e.s("id") == id) it + ("isReleased" to JsonPrimitive(released)) else it })
            is JsonArray -> JsonArray(e.map(::walk))
            else -> e
        }
        titles.replaceAll { walk(it) as JsonObject }
    }

    /** Test hook: publishes a manual notice (newest first, as the server lists them). */
    fun addNotice(id: String, title: String, message: String, titleSlug: String? = null) =
        synchronized(lock) { notices.add(0, obj("id" to id, "title" to title, "message" to message, "titleSlug" to titleSlug)) }

    /** Test hook: puts a version-policy rule first, for every package: versions below [below] get [mode] ("notice", "blocked" or "off"). */
    fun versionRule(mode: String, message: String = "Atualize o app para continuar.", below: String = "999") =
        synchronized(lock) { rules.add(0, obj("package" to "*", "below" to below, "mode" to mode, "message" to message)) }

    /** Test hook: the next [count] title-detail requests answer 503, as an overloaded backend would. */
    fun failTitles(count: Int) = synchronized(lock) { titleFailures = count }

    /** Test hook: the titles saved in the primary viewer's list of the account with [email]. */
    fun savedList(email: String): List<String> = synchronized(lock) { byEmail(email)?.lists?.get("").orEmpty().toList() }

    /** Test hook: while [down], the video streams, dubbed audio and bumpers answer 503, as an unreachable CDN would. */
    fun streamsDown(down: Boolean) = synchronized(lock) { streamsDown = down }

    /** Test hook: the saved position, in seconds, of [videoKey] in the primary viewer's progress of the account with [email]. */
    fun savedPosition(email: String, videoKey: String): Double? = synchronized(lock) { byEmail(email)?.progress?.get("")?.get(videoKey)?.d("positionSeconds") }

    /** Test hook: the playback sessions opened for [videoKey], each as (last beat's sequence, its total in ms). */
    fun engagement(videoKey: String): List<Pair<Int, Long>> = synchronized(lock) { engagement.values.filter { it.videoKey == videoKey }.map { it.sequence to it.totalMs } }

    /** Test hook: turns the subscription of the account with [email] on or off. */
    fun setPremium(email: String, premium: Boolean) = synchronized(lock) { byEmail(email)?.premium = premium }

    // ---- HTTP plumbing ----
    private class Fail(val status: Int, message: String) : Exception(message)
    private class Req(val method: String, val seg: List<String>, val query: Map<String, String>, val body: JsonObject, val cookie: String?, val headers: (String) -> String?)
    private class Res(val status: Int, val bytes: ByteArray = ByteArray(0), val type: String = "application/json; charset=utf-8", val cookie: String? = null)

    private fun json(status: Int, body: JsonElement, cookie: String? = null) = Res(status, body.toString().toByteArray(), cookie = cookie)
    private fun ok(body: JsonElement, cookie: String? = null) = json(200, body, cookie)
    private fun html(title: String, body: String) =
        Res(200, "<!doctype html><html lang=\"pt-BR\"><head><meta charset=\"utf-8\"><title>$title</title></head><body><h1>$title</h1>$body</body></html>".toByteArray(), "text/html; charset=utf-8")

    private fun handle(ex: HttpExchange) {
        val res = try {
            val raw = ex.requestBody.readBytes().toString(Charsets.UTF_8)
            val body = if (raw.isBlank()) JsonObject(emptyMap()) else
                runCatching { Json.parseToJsonElement(raw) as JsonObject }.getOrElse { throw Fail(400, "Requisição inválida.") }
            val seg = ex.requestURI.rawPath.split('/').drop(1).map { URLDecoder.decode(it, "UTF-8") }
            val query = ex.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }
                .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8") }
            val cookie = ex.requestHeaders["Cookie"].orEmpty().flatMap { it.split(';') }.map { it.trim() }
                .firstOrNull { it.startsWith("$COOKIE=") }?.substringAfter('=')
            val req = Req(ex.requestMethod, seg, query, body, cookie) { ex.requestHeaders.getFirst(it) }
            val origin = req.headers("Origin")
            if (req.method != "GET" && origin != null && origin.trimEnd('/') != this.origin) throw Fail(403, "Origem não permitida.")
            synchronized(lock) { route(req) }
        } catch (f: Fail) {
            json(f.status, obj("error" to f.message))
        } catch (e: Exception) {
            json(500, obj("error" to "Erro interno: ${e.message}"))
        }
        ex.responseHeaders.add("Content-Type", res.type)
        ex.responseHeaders.add("Cache-Control", "no-store")
        res.cookie?.let { ex.responseHeaders.add("Set-Cookie", it) }
        if (res.status == 204 || ex.requestMethod == "HEAD") ex.sendResponseHeaders(res.status, -1)
        else { ex.sendResponseHeaders(res.status, res.bytes.size.toLong()); ex.responseBody.use { it.write(res.bytes) } }
        ex.close()
    }

    private fun route(r: Req): Res {
        val s = r.seg
        fun at(i: Int) = s.getOrNull(i)
        if (streamsDown && s.last().matches(Regex(".+\\.(m3u8|ts|mp4)"))) throw Fail(503, "Serviço indisponível.")
        // Paths outside api/ are matched here. A Widevine licence request that reaches this server
        // (license/widevine/...) matches none of them and gets the 404 page, unlike Mux's licence
        // host, which answers it with a licence.
        if (at(0) != "api") return when {
            s.size == 1 && at(0)!!.endsWith(".m3u8") -> playlist(at(0)!!.removeSuffix(".m3u8"), r.query["token"])
            s.size == 2 && at(1)!!.matches(Regex("\\d+\\.ts")) && videoById(at(0)!!) != null -> Res(200, segment(), "video/mp2t")
            s.size == 1 && videos().any { it.first.s("drataroNativeUrl") == "/${at(0)}" } -> Res(200, mp4(), "video/mp4")
            s.size == 2 && at(1)!! in QUALITIES.map { "${it}p.m3u8" } && videoById(at(0)!!) != null ->
                hls("${at(0)}/${at(1)!!.removeSuffix(".m3u8")}", videoById(at(0)!!)!!.first.i("durationSeconds") ?: 60)
            s.size == 3 && at(1)!! in QUALITIES.map { "${it}p" } && at(2)!!.matches(Regex("\\d+\\.ts")) && videoById(at(0)!!) != null ->
                Res(200, segment(at(2)!!.removeSuffix(".ts").toLong()), "video/mp2t")
            at(0) == "gerenciar-conta" -> accountPage(r)
            at(0) == "offline" -> offlinePage(r)
            at(0) == "ajuda" -> html("Ajuda", "<p>Dúvidas sobre a conta, planos ou reprodução: suporte@app-support.example</p><p>${titles.count(::listed)} títulos no catálogo.</p>")
            s.size == 1 && titleBySlug(at(0)!!) != null -> titleBySlug(at(0)!!)!!.let { html(it.s("title")!!, "<p>${it.s("description").orEmpty()}</p>") }
            else -> throw Fail(404, "Página não encontrada.")
        }
        val path = s.drop(1).joinToString("/")
        val get = r.method == "GET"
        return when {
            path == "titles" && get -> ok(obj("titles" to titles.filter(::listed).map(::summary)))
            at(1) == "titles" && s.size == 3 && get && titleFailures > 0 -> { titleFailures--; throw Fail(503, "Serviço indisponível.") }
            at(1) == "titles" && s.size == 3 && get -> ok(obj("title" to detail(titleBySlug(at(2)!!) ?: throw Fail(404, "Conteúdo não encontrado."))))
            path == "home" && get -> home()
            path == "collections" && get -> collections()
            path == "auth/session" && get -> session(r)
            path == "auth/google" && r.method == "POST" -> google(r)
            path == "auth/logout" && r.method == "POST" -> { r.cookie?.let { sessions.remove(it) }; ok(obj("authenticated" to false), "$COOKIE=; Path=/; Max-Age=0; Secure; HttpOnly") }
            at(1) == "consumer" && r.method == "POST" -> consumer(s.drop(2).joinToString("/"), r)
            path == "my-list" -> myList(r, "")
            path == "watch-progress" -> watchProgress(r, "")
            at(1) == "drataro-profiles" -> profiles(r, s.drop(2))
            path == "premium/preferences" -> preferences(r)
            path == "premium/alerts" -> alerts(r)
            path == "premium/manual-notices" && get -> { premium(r); ok(obj("notices" to notices)) }
            at(1) == "player-options" && s.size == 4 && get -> playerOptions(at(2)!!, at(3)!!)
            path == "engagement/start" && r.method == "POST" -> engagementStart(r)
            path == "engagement/heartbeat" && r.method == "POST" -> engagementBeat(r)
            at(1) == "media" && s.size >= 3 && get -> media(s.drop(2).joinToString("/"), mediaKeys())
            at(1) == "player-bumper" && s.size == 3 && at(2)!!.matches(Regex("[a-f0-9-]{36}\\.mp4")) &&
                titles.any { "\"/api/$path\"" in it.toString() } -> Res(200, mp4(), "video/mp4")
            at(1) == "captions" && s.size == 4 && get -> captions(at(2)!!, at(3)!!.removeSuffix(".vtt"))
            at(1) == "audio" && s.size == 4 && get -> audio(at(2)!!, at(3)!!.removeSuffix(".m3u8"))
            path == "app/android/version-policy" && get -> versionPolicy(r)
            path in listOf("app/android/latest", "app/android/test/latest", "app/android/parallel/latest") && get ->
                latest(if (s.size == 4) "stable" else at(3)!!)
            at(1) == "app" && at(3) == "apk" && s.size == 5 && get -> apkFile(at(4)!!)
            else -> throw Fail(404, "Não encontrado.")
        }
    }

    // ---- catalog ----
    private fun listed(t: JsonObject) = t.s("visibility") == "public" && t.s("status") !in setOf("hidden", "draft", "deleted")
    private fun titleBySlug(slug: String) = titles.firstOrNull { it.s("slug") == slug && listed(it) }
    private fun assets(a: JsonElement?) = JsonObject(a.objOrEmpty().mapValues { obj("storageKey" to it.value.str) })
    private fun summary(t: JsonObject) = JsonObject(t.filterKeys { it !in setOf("seasons", "trailers", "extras", "featureVideo", "plays", "addedAt", "featured") } +
        ("assets" to assets(t["assets"])))

    /** Every video of the catalog with the slug of its title, released or not. */
    private fun videos(): List<Pair<JsonObject, JsonObject>> = titles.flatMap { t ->
        (listOfNotNull(t["featureVideo"]?.o) + t.arr("seasons").flatMap { it.o.arr("episodes") }.mapNotNull { it.o["video"]?.o } +
            (t.arr("trailers") + t.arr("extras")).mapNotNull { it.o["video"]?.o }).map { it to t }
    }
    private fun videoById(id: String) = videos().firstOrNull { it.first.s("video_id") == id }

    private fun videoOut(v: JsonObject): JsonObject {
        val id = v.s("video_id")
        return JsonObject(v.filterKeys { it !in setOf("captions", "dubs", "intro", "durationSeconds") } + ("externalAudioTracks" to JsonArray(v.arr("dubs").map { d ->
            val lang = d.o.s("languageCode")
            obj("id" to "$id-$lang", "name" to d.o.s("name"), "languageCode" to lang, "url" to "/api/audio/$id/$lang.m3u8", "mimeType" to "application/vnd.apple.mpegurl")
        })))
    }

    private fun detail(t: JsonObject): JsonObject {
        val released = t.b("isReleased")
        fun extra(e: JsonElement) = e.o.let { x -> JsonObject(x + ("video" to (x["video"]?.o?.takeIf { x.b("isReleased") }?.let(::videoOut) ?: JsonNull))) }
        val seasons = t.arr("seasons").map { it.o }.map { season ->
            JsonObject(season + ("assets" to assets(season["assets"])) + ("episodes" to JsonArray(season.arr("episodes").map { it.o }.map { e ->
                val open = e.b("isReleased") && season.b("isReleased", true)
                JsonObject(e + ("blockedBySeason" to JsonPrimitive(!season.b("isReleased", true))) + ("video" to (e["video"]?.o?.takeIf { open }?.let(::videoOut) ?: JsonNull)))
            })))
        }
        val genres = t.arr("genres").map { it.str }.toSet()
        val related = titles.filter { it !== t && listed(it) }
            .sortedWith(compareByDescending<JsonObject> { o -> o.arr("genres").count { it.str in genres } }.thenByDescending { plays[it.s("id")] ?: 0 })
        return JsonObject(summary(t) + mapOf(
            "seasons" to JsonArray(seasons),
            "featureVideo" to (t["featureVideo"]?.o?.takeIf { released }?.let(::videoOut) ?: JsonNull),
            "trailers" to JsonArray(t.arr("trailers").map(::extra)),
            "extras" to JsonArray(t.arr("extras").map(::extra)),
            "recommendations" to JsonArray(related.map(::summary)),
        ))
    }

    private fun home(): Res {
        val shown = titles.filter(::listed)
        return ok(obj(
            "carousel" to shown.filter { it.b("featured") && it.b("isReleased") }.map(::summary),
            "trending" to shown.filter { it.b("isReleased") }.sortedByDescending { plays[it.s("id")] ?: 0 }.take(10).map(::summary),
            "recentlyAdded" to shown.sortedByDescending { it.s("addedAt").orEmpty() }.take(10).map(::summary),
        ))
    }

    private fun collections() = ok(obj("collections" to seed.arr("collections").map { it.o }.map { c ->
        JsonObject(c + ("titles" to JsonArray(c.arr("titles").filter { titleBySlug(it.str!!) != null })))
    }))

    private fun mediaKeys(): Set<String> {
        val keys = HashSet<String>()
        fun walk(e: JsonElement) { when (e) { is JsonObject -> e.values.forEach(::walk); is JsonArray -> e.forEach(::walk); is JsonPrimitive -> if (e.isString && e.content.endsWith(".png")) keys += e.content } }
        titles.forEach(::walk); seed.arr("collections").forEach(::walk)
        return keys
    }

    // ---- sessions and sign-in ----
    private fun current(r: Req): Account? = r.cookie?.let { sessions[it] }?.let { id -> accounts.firstOrNull { it.id == id } }
    private fun signedIn(r: Req): Account = current(r) ?: throw Fail(401, "Entre na sua conta para continuar.")
    private fun premium(r: Req): Account = signedIn(r).also { if (!it.premium) throw Fail(403, "Recurso exclusivo para assinantes Premium.") }
    private fun byEmail(email: String?) = accounts.firstOrNull { it.email.equals(email?.trim(), ignoreCase = true) }

    private fun accountJson(a: Account) = obj("id" to a.id, "email" to a.email, "name" to a.name, "username" to a.username, "hasPassword" to (a.password != null))
    private fun sessionJson(a: Account) = obj("authenticated" to true, "account" to accountJson(a), "premium" to obj("isPremium" to a.premium))

    private fun signIn(a: Account): Res {
        val token = hex(20)
        sessions[token] = a.id
        return ok(sessionJson(a), "$COOKIE=$token; Path=/; Max-Age=2592000; Secure; HttpOnly; SameSite=Lax")
    }

    private fun session(r: Req): Res {
        if (r.cookie == null) return ok(obj("authenticated" to false))
        return ok(sessionJson(current(r) ?: throw Fail(401, "Sessão expirada. Entre novamente.")))
    }

    private fun google(r: Req): Res {
        val token = r.headers("Authorization")?.removePrefix("Bearer ")?.trim().orEmpty()
        if (!token.startsWith("google:")) throw Fail(401, "Token do Google inválido.")
        return signIn(byEmail(token.removePrefix("google:")) ?: throw Fail(401, "Conta Google não cadastrada na Drataro."))
    }

    /** Five failed attempts for one login within 15 minutes lock it until they age out. */
    private fun throttle(login: String) {
        val recent = failures.getOrPut(login.lowercase()) { mutableListOf() }
        recent.removeAll { it < System.currentTimeMillis() - 15 * 60_000 }
        if (recent.size >= 5) throw Fail(429, "Muitas tentativas. Aguarde e tente novamente.")
    }
    private fun failed(login: String, status: Int, message: String): Nothing {
        failures.getOrPut(login.lowercase()) { mutableListOf() } += System.currentTimeMillis()
        throw Fail(status, message)
    }

    private fun newCode() = (random.nextInt(90_000_000) + 10_000_000).toString()
    private fun send(kind: String, email: String, account: Account?, data: Map<String, String> = emptyMap()): String {
        val ticket = hex(16)
        val code = newCode()
        tickets[ticket] = Ticket(kind, email, code, account?.id, data)
        mail[email.lowercase()] = code
        return ticket
    }
    /** The ticket of [kind] if [code] matches; five wrong codes spend the ticket. */
    private fun redeem(kind: String, ticket: String?, code: String?, account: Account? = null): Ticket {
        val t = tickets[ticket.orEmpty()]?.takeIf { it.kind == kind && it.expires > System.currentTimeMillis() && (account == null || it.accountId == account.id) }
            ?: throw Fail(400, "Código expirado. Peça um novo código.")
        if (t.code != code?.trim()) {
            if (++t.tries >= 5) tickets.remove(ticket)
            throw Fail(400, "Código inválido.")
        }
        tickets.remove(ticket)
        return t
    }

    private val emailPattern = Regex("^[\\w+.-]+@([\\w-]+\\.)+[\\w-]{2,}$")
    private fun checkEmail(email: String, except: Account? = null) {
        if (!email.matches(emailPattern)) throw Fail(400, "Informe um e-mail válido.")
        if (byEmail(email).let { it != null && it !== except }) throw Fail(409, "Este e-mail já está cadastrado.")
    }
    private fun checkUsername(username: String, except: Account? = null) {
        if (!username.matches(Regex("[A-Za-z0-9_.]{3,40}"))) throw Fail(400, "O nome de usuário deve ter de 3 a 40 letras, números, _ ou ponto.")
        if (accounts.any { it !== except && it.username.equals(username, ignoreCase = true) }) throw Fail(409, "Este nome de usuário já está em uso.")
    }
    private fun checkName(name: String) { if (name.length !in 2..100) throw Fail(400, "Informe um nome de 2 a 100 caracteres.") }

    private fun consumer(path: String, r: Req): Res {
        val b = r.body
        val empty = obj()
        return when (path) {
            "login" -> {
                val login = b.s("login").orEmpty().trim()
                throttle(login)
                val account = byEmail(login) ?: accounts.firstOrNull { it.username.equals(login, true) }
                if (account == null || account.password == null || account.password != b.s("password")) failed(login, 401, "E-mail ou senha incorretos.")
                failures.remove(login.lowercase())
                signIn(account)
            }
            "register" -> {
                val email = b.s("email").orEmpty().trim()
                val username = b.s("username").orEmpty().trim()
                val name = b.s("name").orEmpty().trim()
                if (!b.b("acceptTerms")) throw Fail(400, "Aceite os termos para continuar.")
                checkEmail(email); checkUsername(username); checkName(name)
                if (b.s("password").orEmpty().length < 8) throw Fail(400, "Use uma senha com pelo menos 8 caracteres.")
                ok(obj("ticket" to send("register", email, null, mapOf("username" to username, "name" to name, "password" to b.s("password")!!))))
            }
            "register-confirm" -> {
                val t = redeem("register", b.s("ticket"), b.s("code"))
                checkEmail(t.email); checkUsername(t.data.getValue("username"))
                accounts += Account("acc-" + hex(6), t.email, t.data.getValue("name"), t.data.getValue("username"), t.data.getValue("password"), false)
                ok(empty)
            }
            "forgot" -> {
                val email = b.s("email").orEmpty().trim()
                if (!email.matches(emailPattern)) throw Fail(400, "Informe um e-mail válido.")
                byEmail(email)?.let { send("reset", it.email, it) }   // unknown addresses get the same answer
                ok(empty)
            }
            "device/link" -> {
                val email = b.s("email").orEmpty().trim()
                if (!email.matches(emailPattern)) throw Fail(400, "Informe um e-mail válido.")
                if (!b.b("terms")) throw Fail(400, "Aceite os termos para continuar.")
                val account = byEmail(email) ?: throw Fail(404, "Não encontramos uma conta com este e-mail.")
                ok(obj("ticket" to send("device", account.email, account)))
            }
            "customer/login" -> {
                val email = b.s("email").orEmpty().trim()
                if (!b.b("terms")) throw Fail(400, "Aceite os termos para continuar.")
                throttle(email)
                val account = byEmail(email) ?: failed(email, 401, "Não encontramos uma conta com este e-mail.")
                val code = b.s("code")
                val ticket = tickets.entries.lastOrNull { it.value.kind == "device" && it.value.accountId == account.id }?.key
                runCatching { redeem("device", ticket, code, account) }.getOrElse { failed(email, 401, it.message!!) }
                failures.remove(email.lowercase())
                signIn(account)
            }
            else -> accountChange(path, r)
        }
    }

    /** The account-change forms (consumer/edit-code, profile, email, email-confirm, password, customer/account/.../change). */
    private fun accountChange(path: String, r: Req): Res {
        val a = current(r) ?: throw Fail(401, "Entre novamente para alterar sua conta.")
        val b = r.body
        fun proof(scope: String) {
            if (a.password != null && b.s("currentPassword") != null) { if (b.s("currentPassword") != a.password) throw Fail(401, "Senha atual incorreta."); return }
            val t = redeem("edit", b.s("ticket"), b.s("code"), a)
            if (t.data["scope"].let { it != null && it != scope }) throw Fail(400, "Código inválido.")
        }
        /** The .../change forms prove with the last code sent by edit-code. */
        fun lastCode(scope: String) {
            val ticket = tickets.entries.lastOrNull { it.value.kind == "edit" && it.value.accountId == a.id && it.value.data["scope"].let { s -> s == null || s == scope } }?.key
            redeem("edit", ticket, b.s("code"), a)
        }
        fun newPassword(password: String?, confirmation: String?, min: Int) {
            if (password.orEmpty().length !in min..128) throw Fail(400, "Use uma nova senha com pelo menos $min caracteres.")
            if (confirmation != null && confirmation != password) throw Fail(400, "As senhas precisam ser iguais.")
            a.password = password
        }
        when (path) {
            "edit-code" -> {
                // Without a scope the code proves any change.
                val scope = b.s("scope")
                if (scope != null && scope !in listOf("profile", "email", "password", "phone")) throw Fail(400, "Alteração desconhecida.")
                return ok(obj("ticket" to send("edit", a.email, a, listOfNotNull(scope?.let { "scope" to it }).toMap())))
            }
            "profile" -> {
                val name = b.s("name").orEmpty().trim()
                val username = b.s("username").orEmpty().trim()
                checkName(name); checkUsername(username, a)
                a.name = name; a.username = username
            }
            "email" -> {
                val email = b.s("email").orEmpty().trim()
                checkEmail(email, a)
                proof("email")
                return ok(obj("ticket" to send("email", email, a)))
            }
            "email-confirm" -> {
                val t = redeem("email", b.s("ticket"), b.s("code"), a)
                checkEmail(t.email, a)
                a.email = t.email
            }
            "password" -> { proof("password"); newPassword(b.s("password"), b.s("confirmation"), 12) }
            "customer/account/email/change" -> {
                val email = b.s("new_email").orEmpty().trim()
                checkEmail(email, a); lastCode("email"); a.email = email
            }
            "customer/account/phone/change" -> {
                val phone = b.s("new_phone").orEmpty().trim()
                if (!phone.matches(Regex("^\\+?[0-9().\\- ]{8,20}$"))) throw Fail(400, "Informe um telefone válido.")
                lastCode("phone"); a.phone = phone
            }
            "customer/account/password/change" -> {
                if (a.password != null && b.s("current_password") != a.password) throw Fail(401, "Senha atual incorreta.")
                lastCode("password"); newPassword(b.s("password"), null, 8)
            }
            else -> throw Fail(404, "Não encontrado.")
        }
        return ok(obj())
    }

    // ---- per-viewer list and progress ----
    private fun myList(r: Req, scope: String): Res {
        val a = signedIn(r)
        val list = a.lists.getOrPut(scope) { mutableListOf() }
        when (r.method) {
            "GET" -> {}
            "PUT" -> {
                val wanted = r.body.arr("titles").mapNotNull { it.str }
                list.clear()
                list += wanted.mapNotNull { w -> titles.firstOrNull { listed(it) && (it.s("slug") == w || it.s("id") == w) }?.let { w } }.distinct()
            }
            else -> throw Fail(405, "Método não permitido.")
        }
        return ok(obj("titles" to list))
    }

    private fun watchProgress(r: Req, scope: String): Res {
        val a = signedIn(r)
        val saved = a.progress.getOrPut(scope) { LinkedHashMap() }
        return when (r.method) {
            "GET" -> {
                val limit = (r.query["limit"]?.toIntOrNull() ?: 100).coerceIn(1, 100)
                ok(obj("progresses" to saved.values.sortedByDescending { it.s("updatedAt") }.take(limit)))
            }
            "PUT" -> {
                val b = r.body
                val key = b.s("videoKey").orEmpty()
                val owner = videos().firstOrNull { "${it.first.s("video_provider")}:${it.first.s("video_id")}" == key }
                    ?: throw Fail(400, "Vídeo desconhecido.")
                val position = b.d("positionSeconds") ?: -1.0
                val duration = b.d("durationSeconds") ?: -1.0
                if (position < 0 || duration < 0) throw Fail(400, "Progresso inválido.")
                val now = System.currentTimeMillis()
                val entry = obj("videoKey" to key, "positionSeconds" to position, "durationSeconds" to duration,
                    "titleSlug" to owner.second.s("slug"), "completed" to b.b("completed"), "savedAt" to now, "updatedAt" to Instant.ofEpochMilli(now).toString())
                saved.remove(key); saved[key] = entry
                ok(obj("progress" to entry))
            }
            else -> throw Fail(405, "Método não permitido.")
        }
    }

    // ---- viewer profiles ----
    private fun avatarUrl(key: String) = "/api/drataro-profiles/media/$key"
    private fun avatar(id: String?) = seed.arr("avatars").flatMap { it.o.arr("images") }.map { it.o }.firstOrNull { it.s("id") == id }

    private fun profilesJson(a: Account): JsonObject {
        fun one(id: String, name: String, avatarId: String?, color: String, primary: Boolean) = obj("id" to id, "name" to name,
            "avatarUrl" to avatarUrl(avatar(avatarId)?.s("key") ?: DEFAULT_AVATAR), "color" to color, "avatarId" to avatarId,
            "primary" to primary, "defaultAvatarUrl" to avatarUrl(DEFAULT_AVATAR))
        return obj("profiles" to listOf(one(PRIMARY, a.name, a.primaryAvatar, COLORS[0], true)) +
            a.profiles.map { one(it.id, it.name, it.avatarId, it.color, false) }, "limit" to PROFILE_LIMIT)
    }

    private fun profiles(r: Req, rest: List<String>): Res {
        if (rest.firstOrNull() == "media" && rest.size >= 2) {
            val keys = seed.arr("avatars").flatMap { it.o.arr("images") }.mapNotNull { it.o.s("key") }.toSet() + DEFAULT_AVATAR
            return media(rest.drop(1).joinToString("/"), keys)
        }
        val a = signedIn(r)
        if (rest == listOf("avatars")) return ok(obj("collections" to seed.arr("avatars").map { it.o }.map { c ->
            obj("id" to c.s("id"), "name" to c.s("name"), "images" to c.arr("images").map { it.o }.map { obj("id" to it.s("id"), "name" to it.s("name"), "url" to avatarUrl(it.s("key")!!)) })
        }))
        fun edit(): Pair<String, String?> {
            val name = r.body.s("name").orEmpty().trim()
            if (name.length !in 1..40) throw Fail(400, "Informe um nome de até 40 caracteres.")
            val avatarId = r.body.s("avatarId")
            if (avatarId != null && avatar(avatarId) == null) throw Fail(400, "Avatar indisponível.")
            return name to avatarId
        }
        if (rest.isEmpty()) when (r.method) {
            "GET" -> return ok(profilesJson(a))
            "POST" -> {
                if (a.profiles.size + 1 >= PROFILE_LIMIT) throw Fail(409, "Você já tem o máximo de $PROFILE_LIMIT perfis.")
                val (name, avatarId) = edit()
                if (name.equals(a.name, true) || a.profiles.any { it.name.equals(name, true) }) throw Fail(409, "Já existe um perfil com este nome.")
                a.profiles += Profile("p-" + hex(4), name, avatarId, COLORS[(a.profiles.size + 1) % COLORS.size])
                return ok(profilesJson(a))
            }
            else -> throw Fail(405, "Método não permitido.")
        }
        val id = rest[0]
        val profile = a.profiles.firstOrNull { it.id == id }
        if (id != PRIMARY && profile == null) throw Fail(404, "Perfil não encontrado.")
        if (rest.size == 2 && profile != null) return when (rest[1]) {
            "my-list" -> myList(r, id)
            "watch-progress" -> watchProgress(r, id)
            else -> throw Fail(404, "Não encontrado.")
        }
        if (rest.size != 1) throw Fail(404, "Não encontrado.")
        when (r.method) {
            "PUT" -> {
                val (name, avatarId) = edit()
                if (profile == null) { a.name = name; a.primaryAvatar = avatarId } else { profile.name = name; profile.avatarId = avatarId }
            }
            "DELETE" -> {
                if (profile == null) throw Fail(400, "O perfil principal não pode ser removido.")
                a.profiles.remove(profile); a.lists.remove(id); a.progress.remove(id)
            }
            else -> throw Fail(405, "Método não permitido.")
        }
        return ok(profilesJson(a))
    }

    // ---- premium ----
    private fun preferences(r: Req): Res {
        val a = premium(r)
        if (r.method == "PUT") {
            val theme = r.body.s("specialTheme")
            if (theme !in THEMES) throw Fail(400, "Tema indisponível.")
            a.theme = theme!!
        } else if (r.method != "GET") throw Fail(405, "Método não permitido.")
        return ok(obj("specialTheme" to a.theme))
    }

    private fun alerts(r: Req): Res {
        val a = premium(r)
        if (r.method == "PUT") {
            val id = r.body.s("titleId").orEmpty()
            if (titles.none { it.s("id") == id && listed(it) }) throw Fail(404, "Conteúdo não encontrado.")
            if (r.body.b("enabled")) a.alerts[id] = 1 to (a.alerts[id]?.second ?: 1) else a.alerts.remove(id)
        } else if (r.method != "GET") throw Fail(405, "Método não permitido.")
        return ok(obj("alerts" to a.alerts.map { (id, on) -> obj("title_id" to id, "in_app_enabled" to on.first, "email_enabled" to on.second) }))
    }

    // ---- playback ----
    private fun playerOptions(type: String, id: String): Res {
        val v = when (type) {
            "episode" -> titles.flatMap { it.arr("seasons") }.flatMap { it.o.arr("episodes") }.map { it.o }.firstOrNull { it.s("id") == id && it.b("isReleased") }?.get("video")?.o
            "feature" -> titles.firstOrNull { (it.s("id") == id || it.s("slug") == id) && it.b("isReleased") }?.get("featureVideo")?.o
            "trailer", "extra" -> titles.flatMap { it.arr(if (type == "trailer") "trailers" else "extras") }.map { it.o }.firstOrNull { it.s("id") == id && it.b("isReleased") }?.get("video")?.o
            else -> null
        } ?: throw Fail(404, "Vídeo não encontrado.")
        val vid = v.s("video_id")
        return ok(obj(
            "subtitleTracks" to v.arr("captions").map { it.o }.map { obj("id" to "$vid-${it.s("languageCode")}", "name" to it.s("name"), "languageCode" to it.s("languageCode"), "url" to "/api/captions/$vid/${it.s("languageCode")}.vtt") },
            "intro" to v["intro"],
            "externalAudioTracks" to videoOut(v)["externalAudioTracks"],
            "originalAudioName" to v.s("originalAudioName"),
        ))
    }

    private fun engagementStart(r: Req): Res {
        val key = r.body.s("videoKey").orEmpty()
        val owner = videos().firstOrNull { "${it.first.s("video_provider")}:${it.first.s("video_id")}" == key } ?: throw Fail(404, "Vídeo não encontrado.")
        plays.merge(owner.second.s("id")!!, 1) { x, y -> x + y }
        val token = hex(16)
        engagement[token] = Beat(key)
        return ok(obj("token" to token))
    }

    private fun engagementBeat(r: Req): Res {
        val beat = engagement[r.body.s("token").orEmpty()] ?: throw Fail(404, "Sessão de reprodução desconhecida.")
        val sequence = r.body.i("sequence") ?: throw Fail(400, "Requisição inválida.")
        val total = r.body["totalMs"]?.str?.toLongOrNull() ?: throw Fail(400, "Requisição inválida.")
        if (sequence <= beat.sequence || total < beat.totalMs) throw Fail(409, "Batida fora de ordem.")
        beat.sequence = sequence; beat.totalMs = total
        return Res(204)
    }

    /** A VOD playlist of 10-second segments covering the video's duration. */
    private fun hls(id: String, duration: Int): Res {
        val count = (duration + 9) / 10
        val text = buildString {
            append("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:10\n#EXT-X-MEDIA-SEQUENCE:0\n#EXT-X-PLAYLIST-TYPE:VOD\n")
            for (n in 0 until count) append("#EXTINF:${minOf(10, duration - n * 10)}.0,\n/$id/$n.ts\n")
            append("#EXT-X-ENDLIST\n")
        }
        return Res(200, text.toByteArray(), "application/vnd.apple.mpegurl")
    }
    /** The stream's master playlist: one H.264 variant a quality. */
    private fun playlist(id: String, token: String?): Res {
        val v = videoById(id)?.first ?: throw Fail(404, "Vídeo não encontrado.")
        // The token is checked only for equality with the video's stored playbackToken, with no
        // signature or expiry check, unlike Mux, which verifies a signed token. A video without a
        // stored token plays with any token or none.
        if (v.s("playbackToken") != null && v.s("playbackToken") != token) throw Fail(403, "Token de reprodução inválido.")
        val text = "#EXTM3U\n" + QUALITIES.joinToString("") { "#EXT-X-STREAM-INF:BANDWIDTH=${it * 2000},RESOLUTION=${it * 16 / 9}x$it,CODECS=\"avc1.42c01e\"\n/$id/${it}p.m3u8\n" }
        return Res(200, text.toByteArray(), "application/vnd.apple.mpegurl")
    }
    private fun audio(id: String, lang: String): Res {
        val v = videoById(id)?.first?.takeIf { it.arr("dubs").any { d -> d.o.s("languageCode") == lang } } ?: throw Fail(404, "Áudio não encontrado.")
        return hls(id, v.i("durationSeconds") ?: 60)
    }
    private fun captions(id: String, lang: String): Res {
        val v = videoById(id)?.first ?: throw Fail(404, "Legenda não encontrada.")
        val track = v.arr("captions").map { it.o }.firstOrNull { it.s("languageCode") == lang } ?: throw Fail(404, "Legenda não encontrada.")
        return Res(200, "WEBVTT\n\n00:00:01.000 --> 00:00:04.000\n[${track.s("name")}] ${videoById(id)!!.second.s("title")}\n".toByteArray(), "text/vtt; charset=utf-8")
    }

    private fun media(key: String, known: Set<String>): Res {
        if (key !in known) throw Fail(404, "Imagem não encontrada.")
        return Res(200, png(key.hashCode()), "image/png")
    }

    // ---- site pages ----
    private fun accountPage(r: Req): Res {
        val a = current(r) ?: return html("Gerenciar conta", "<p>Entre na sua conta para gerenciar sua assinatura.</p>")
        return html("Gerenciar conta", "<p>${a.name} (${a.email})</p><p>Plano: ${if (a.premium) "Premium" else "Gratuito"}</p><p>Perfis: ${a.profiles.size + 1} de $PROFILE_LIMIT</p>")
    }
    private fun offlinePage(r: Req): Res {
        val a = current(r) ?: return html("Downloads", "<p>Entre na sua conta para baixar vídeos.</p>")
        val items = titles.filter { listed(it) && it.b("isReleased") }.joinToString("") { "<li data-slug=\"${it.s("slug")}\">${it.s("title")}</li>" }
        return html("Downloads", "<p>Conta: ${a.email}</p><ul>$items</ul><p>type=${r.query["type"].orEmpty()} id=${r.query["id"].orEmpty()}</p>")
    }

    // ---- version policy and app updates ----
    private fun versionPolicy(r: Req): Res {
        val pkg = r.query["package"] ?: throw Fail(400, "Informe o pacote.")
        val version = r.query["version"] ?: throw Fail(400, "Informe a versão.")
        val policy = seed["versionPolicy"].objOrEmpty()
        val rule = rules.firstOrNull { (it.s("package") == "*" || it.s("package") == pkg) && compareVersions(version, it.s("below")!!) < 0 }
            ?: return ok(obj("mode" to "off"))
        return ok(obj("mode" to rule.s("mode"), "message" to rule.s("message"), "downloadUrl" to policy.s("downloadUrl")))
    }
    private fun compareVersions(a: String, b: String): Int {
        val x = a.split('.', '-').map { it.toIntOrNull() ?: 0 }
        val y = b.split('.', '-').map { it.toIntOrNull() ?: 0 }
        return (0 until maxOf(x.size, y.size)).map { (x.getOrNull(it) ?: 0).compareTo(y.getOrNull(it) ?: 0) }.firstOrNull { it != 0 } ?: 0
    }

    private fun latest(channel: String): Res {
        val release = seed["releases"].objOrEmpty()[channel]?.o ?: return Res(204)
        val apk = apk(release)
        val digest = MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) }
        return ok(JsonObject(release + mapOf("apkUrl" to JsonPrimitive("${url}api/app/android/apk/$channel-${release.i("versionCode")}.apk"),
            "bytes" to JsonPrimitive(apk.size), "sha256" to JsonPrimitive(digest))))
    }
    private fun apkFile(name: String): Res {
        val release = seed["releases"].objOrEmpty().entries.firstOrNull { "${it.key}-${it.value.o.i("versionCode")}.apk" == name }?.value?.o
            ?: throw Fail(404, "Arquivo não encontrado.")
        return Res(200, apk(release), "application/vnd.android.package-archive")
    }
    /** The offered archive: a zip naming the release (not a signed APK, so the app's signer check refuses it). */
    private fun apk(release: JsonObject): ByteArray = ByteArrayOutputStream().also { out ->
        ZipOutputStream(out).use { zip ->
            zip.putNextEntry(ZipEntry("release.properties").apply { time = 315_532_800_000L })
            zip.write("package=${release.s("packageName")}\nversionCode=${release.i("versionCode")}\nversionName=${release.s("versionName")}\n".toByteArray())
            zip.closeEntry()
        }
    }.toByteArray()

    // ---- generated media bytes ----
    /** A 16x9 PNG in one colour derived from [seed]. */
    private fun png(seed: Int): ByteArray {
        val w = 16; val h = 9
        val raw = ByteArrayOutputStream()
        repeat(h) { raw.write(0); repeat(w) { raw.write(seed shr 16 and 0xff); raw.write(seed shr 8 and 0xff); raw.write(seed and 0xff) } }
        val deflater = Deflater().apply { setInput(raw.toByteArray()); finish() }
        val idat = ByteArrayOutputStream().also { o -> val buf = ByteArray(1024); while (!deflater.finished()) o.write(buf, 0, deflater.deflate(buf)) }.toByteArray()
        val out = ByteArrayOutputStream()
        out.write(byteArrayOf(-119, 80, 78, 71, 13, 10, 26, 10))
        fun chunk(type: String, data: ByteArray) {
            out.write(ByteBuffer.allocate(4).putInt(data.size).array())
            val body = type.toByteArray() + data
            out.write(body)
            out.write(ByteBuffer.allocate(4).putInt(CRC32().apply { update(body) }.value.toInt()).array())
        }
        chunk("IHDR", ByteBuffer.allocate(13).putInt(w).putInt(h).put(8).put(2).put(0).put(0).put(0).array())
        chunk("IDAT", idat)
        chunk("IEND", ByteArray(0))
        return out.toByteArray()
    }

    /** A one-second MP4 clip: one timed-metadata sample in a format no renderer takes, so a player runs it on its clock. */
    private fun mp4(): ByteArray {
        fun box(type: String, vararg parts: ByteArray) = parts.fold(ByteBuffer.allocate(8).putInt(8 + parts.sumOf { it.size }).put(type.toByteArray()).array()) { a, b -> a + b }
        fun ints(vararg v: Int) = ByteBuffer.allocate(4 * v.size).apply { v.forEach { putInt(it) } }.array()
        val matrix = ints(0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000)
        val ftyp = box("ftyp", "isom".toByteArray(), ints(0x200), "isommp41".toByteArray())
        fun moov(sampleAt: Int) = box("moov", box("mvhd", ints(0, 0, 0, 1000, 1000, 0x10000), byteArrayOf(1, 0), ByteArray(10), matrix, ByteArray(24), ints(2)),
            box("trak", box("tkhd", ints(3, 0, 0, 1, 0, 1000, 0, 0, 0, 0), matrix, ints(0, 0)),
                box("mdia", box("mdhd", ints(0, 0, 0, 1000, 1000, 0)), box("hdlr", ints(0, 0), "meta".toByteArray(), ints(0, 0, 0), byteArrayOf(0)),
                    box("minf", box("nmhd", ints(0)), box("stbl",
                        box("stsd", ints(0, 1), box("mett", ByteArray(6), byteArrayOf(0, 1, 0), "application/x-drataro-bumper".toByteArray(), byteArrayOf(0))),
                        box("stts", ints(0, 1, 1, 1000)), box("stsc", ints(0, 1, 1, 1, 1)), box("stsz", ints(0, 0, 1, 4)), box("stco", ints(0, 1, sampleAt)))))))
        val head = ftyp + moov(0).let { moov(ftyp.size + it.size + 8) }
        return head + box("mdat", ints(0))
    }

    /**
     * A transport-stream segment: its PAT and PMT, and for a variant's segment [n] an H.264 stream
     * whose one PES (at n × 10 s) holds the parameter sets and no picture.
     */
    private fun segment(n: Long? = null): ByteArray {
        fun crc(b: ByteArray): Int { var c = -1; for (x in b) { c = c xor (x.toInt() and 0xff shl 24); repeat(8) { c = if (c < 0) c shl 1 xor 0x04C11DB7 else c shl 1 } }; return c }
        fun packet(pid: Int, section: ByteArray): ByteArray {
            val p = ByteBuffer.allocate(188).put(0x47).put((0x40 or (pid shr 8)).toByte()).put(pid.toByte()).put(0x10).put(0).put(section).putInt(crc(section))
            while (p.hasRemaining()) p.put(-1)
            return p.array()
        }
        val pat = byteArrayOf(0x00, 0xB0.toByte(), 0x0D, 0x00, 0x01, 0xC1.toByte(), 0x00, 0x00, 0x00, 0x01, 0xE1.toByte(), 0x00)
        val pmt = byteArrayOf(0x02, 0xB0.toByte(), 0x0D, 0x00, 0x01, 0xC1.toByte(), 0x00, 0x00, 0xE1.toByte(), 0x00, 0xF0.toByte(), 0x00)
        if (n == null) return packet(0, pat) + packet(0x100, pmt)
        val video = byteArrayOf(0x02, 0xB0.toByte(), 0x12, 0x00, 0x01, 0xC1.toByte(), 0x00, 0x00, 0xE1.toByte(), 0x01, 0xF0.toByte(), 0x00, 0x1B, 0xE1.toByte(), 0x01, 0xF0.toByte(), 0x00)
        val pts = n * 10 * 90_000
        val pes = byteArrayOf(0, 0, 1, 0xE0.toByte(), 0, 0, 0x80.toByte(), 0x80.toByte(), 5, (pts shr 29 and 0x0EL or 0x21L).toByte(), (pts shr 22).toByte(),
            (pts shr 14 and 0xFEL or 1L).toByte(), (pts shr 7).toByte(), (pts shl 1 and 0xFEL or 1L).toByte()) +
            "0000000109f0000000016742c01eda0507e40000000168ce3c800000000109f0".chunked(2).map { it.toInt(16).toByte() }.toByteArray()
        // The PES fills its packet after an adaptation field of stuffing.
        val stuffing = 183 - pes.size
        val es = byteArrayOf(0x47, 0x41, 0x01, 0x30, stuffing.toByte(), 0) + ByteArray(stuffing - 1) { -1 } + pes
        return packet(0, pat) + packet(0x100, video) + es
    }

    // ---- TLS ----
    /** One key pair and certificate per JVM (every server of the JVM shares them, so one trust store serves all). */
    private fun keyStore(): KeyStore {
        val file = System.getProperty("drataro.stub.keystore")?.let(::File) ?: File.createTempFile("drataro-stub", ".p12").also { f ->
            f.delete(); f.deleteOnExit()
            val keytool = File(System.getProperty("java.home"), "bin/keytool").path
            val run = ProcessBuilder(keytool, "-genkeypair", "-alias", "stub", "-keyalg", "EC", "-groupname", "secp256r1", "-sigalg", "SHA256withECDSA",
                "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-validity", "30",
                "-keystore", f.path, "-storetype", "PKCS12", "-storepass", String(PASS), "-keypass", String(PASS))
                .redirectErrorStream(true).start()
            val output = run.inputStream.readBytes().toString(Charsets.UTF_8)
            check(run.waitFor() == 0) { "keytool failed: $output" }
            System.setProperty("drataro.stub.keystore", f.path)
        }
        return KeyStore.getInstance("PKCS12").apply { file.inputStream().use { load(it, PASS) } }
    }

    /** Makes this JVM trust the certificate: the default trust store (read by OkHttp) and the default SSLContext. */
    private fun trust(certificate: java.security.cert.Certificate) {
        val store = KeyStore.getInstance("PKCS12").apply { load(null, null); setCertificateEntry("drataro-stub", certificate) }
        val file = File(System.getProperty("drataro.stub.keystore") + ".trust")
        if (!file.exists()) { file.outputStream().use { store.store(it, PASS) }; file.deleteOnExit() }
        System.setProperty("javax.net.ssl.trustStore", file.path)
        System.setProperty("javax.net.ssl.trustStorePassword", String(PASS))
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
        val context = SSLContext.getInstance("TLS")
        context.init(null, TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(store) }.trustManagers, null)
        SSLContext.setDefault(context)
        HttpsURLConnection.setDefaultSSLSocketFactory(context.socketFactory)
    }

    private fun hex(bytes: Int) = ByteArray(bytes).also(random::nextBytes).joinToString("") { "%02x".format(it) }

    companion object {
        private const val COOKIE = "drataro_session"
        private const val PRIMARY = "principal"
        private const val PROFILE_LIMIT = 5
        private const val DEFAULT_AVATAR = "padrao.png"
        private val PASS = "drataro-stub".toCharArray()
        private val QUALITIES = listOf(720, 360)
        private val COLORS = listOf("#0799FF", "#E53935", "#43A047", "#FB8C00", "#8E24AA")
        private val THEMES = setOf("default", "aurora", "midnight", "vice-city")

        /**
         * Starts a server seeded from the data file: the system property "drataro.stub.data", else
         * stubs/server/data.json under the working directory, else data.json beside this class on the
         * class path. Without [port] it takes 443 when it can (the site's pages then pass the app's
         * default-port check), else a free port. Sets "drataro.site" to its [url].
         */
        fun start(port: Int? = null): StubServer {
            val file = listOfNotNull(System.getProperty("drataro.stub.data"), "stubs/server/data.json").map(::File).firstOrNull { it.isFile }
            val text = file?.readText() ?: StubServer::class.java.getResource("data.json")?.readText() ?: error("stub data.json not found")
            return StubServer(Json.parseToJsonElement(text) as JsonObject, port)
        }

        /** One server for the whole test run (in this class loader), started on first use. */
        val shared: StubServer by lazy { start() }
    }
}

// ---- JSON helpers ----
private val JsonElement.o: JsonObject get() = this as JsonObject
private val JsonElement?.str: String? get() = (this as? JsonPrimitive)?.contentOrNull
private fun JsonElement?.objOrEmpty(): JsonObject = this as? JsonObject ?: JsonObject(emptyMap())
private fun JsonObject.s(key: String): String? = this[key].str
private fun JsonObject.b(key: String, default: Boolean = false): Boolean = (this[key] as? JsonPrimitive)?.booleanOrNull ?: default
private fun JsonObject.i(key: String): Int? = (this[key] as? JsonPrimitive)?.intOrNull
private fun JsonObject.d(key: String): Double? = (this[key] as? JsonPrimitive)?.doubleOrNull
private fun JsonObject.arr(key: String): List<JsonElement> = this[key] as? JsonArray ?: emptyList()

private fun j(v: Any?): JsonElement = when (v) {
    null -> JsonNull
    is JsonElement -> v
    is String -> JsonPrimitive(v)
    is Number -> JsonPrimitive(v)
    is Boolean -> JsonPrimitive(v)
    is Map<*, *> -> JsonObject(v.entries.associate { it.key.toString() to j(it.value) })
    is Iterable<*> -> JsonArray(v.map(::j))
    is Pair<*, *> -> JsonArray(listOf(j(v.first), j(v.second)))
    else -> JsonPrimitive(v.toString())
}
private fun obj(vararg pairs: Pair<String, Any?>) = JsonObject(pairs.associate { it.first to j(it.second) })
