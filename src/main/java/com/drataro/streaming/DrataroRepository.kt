/*
 * Runs the profile sync steps in a fixed order, and caps the release notification check with a
 * timeout.
 */
/*
 * A process-wide singleton holds one Ktor HTTP client and the observable state flows for catalog,
 * session, lists, progress, alerts and viewer profiles. The selected viewer profile yields a scope
 * string, and that scope picks both the SharedPreferences file and the API path prefix. When the
 * scope changes, viewerGeneration goes up and restoreLocal runs. Engagement calls swallow every
 * failure, so callers never see an exception from them.
 */
/*
 * Keeps the app's signed-in state in shared state flows and rebuilds it from the server and from
 * preferences stored per identity. restoreSession checks the session with the server and switches
 * the preferences scope when the account changes. It then calls the theme, alert, viewer-profile,
 * list and progress refreshes in a fixed order. clearSession drops cookies and the HTTP client and
 * resets every flow to guest defaults. The generation counters let results started before a
 * sign-out be recognised and discarded.
 */
/*
 * Keeps the app's session, saved titles and release alerts in one singleton and talks to the
 * server through a shared HTTP client. Login ends by confirming the session with the server, then
 * restores local preferences and refreshes remote data in a fixed order. The counters
 * authGeneration and viewerGeneration are read before network calls so that late answers can be
 * dropped. When signed in, list changes go to the server and are also kept in viewer-scoped
 * preferences; when signed out, they stay in memory only.
 */
package com.drataro.streaming

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.os.SystemClock
import android.webkit.CookieManager
import androidx.core.content.edit
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.ResponseException
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.cookies.AcceptAllCookiesStorage
import io.ktor.client.plugins.cookies.HttpCookies
import io.ktor.client.plugins.defaultRequest
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.put
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.Cookie
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.Url
import io.ktor.http.contentType
import io.ktor.serialization.kotlinx.json.json
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

object DrataroRepository {
    private const val LIST_KEY = "my-list"
    private const val ALERTS_KEY = "release-alerts"
    private const val VIEWER_SCOPE_KEY = "viewer-scope"
    private var alertRevision = 0
    private var alertsReady = false
    private var appearanceRequest = 0
    private var latestReleaseCheck: Long? = null
    val site = BuildEnv.siteBaseUrl()
    internal val api = BuildEnv.apiBaseUrl()
    private lateinit var context: Application
    private var cookies: DrataroSessionCookies? = null
    /**
     * With SupervisorJob, a failing launched child does not cancel the scope or its other
     * children.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val lock = Mutex()
    private val alertLock = Mutex()
    private val releaseCheckLock = Mutex()
    /**
     * Built during object initialization, after cookies is declared, so at that point cookies is
     * still null.
     */
    internal var client = newClient()
    private var viewerPendingScope: String? = null
    internal var authGeneration = 0; internal var viewerGeneration = 0
    val catalog = MutableStateFlow(CatalogState())
    val session = MutableStateFlow(Session())
    val myList = MutableStateFlow<Set<String>>(emptySet())
    val progresses = MutableStateFlow<List<WatchProgress>>(emptyList())
    val detailRevision = MutableStateFlow(0)
    val alerts = MutableStateFlow<Set<String>>(emptySet())
    internal val viewerProfiles = MutableStateFlow(ViewerProfiles())
    internal val activeViewerProfile = MutableStateFlow<ViewerProfile?>(null)
    internal val premiumTheme = MutableStateFlow("default")
    private val detailCache = LinkedHashMap<String, CachedTitle>()

    private fun newClient() = HttpClient(OkHttp) {
        // Non-2xx responses throw, and the runCatching blocks below turn that into null or a
        // no-op.
        expectSuccess = true
        install(ContentNegotiation) { json(drataroJson) }
        // Uses an in-memory store that accepts all cookies whenever cookies is null.
        install(HttpCookies) { storage = cookies ?: AcceptAllCookiesStorage() }
        install(HttpTimeout) { requestTimeoutMillis = 20_000; connectTimeoutMillis = 10_000 }
        defaultRequest { header(HttpHeaders.Accept, "application/json"); header(HttpHeaders.CacheControl, "no-cache"); header("X-Drataro-Platform", "android"); header(DRATARO_BUILD_HEADER, "com.drataro.streaming.preview.paralelo/2.1.55") }
    }
    internal fun launchEngagement(block: suspend () -> Unit) { scope.launch { block() } }

    /**
     * Returns null for a blank token and for any network, status or parse failure.
     */
    internal suspend fun beginEngagement(videoKey: String): String? = runCatching {
        val response = client.post("${api}engagement/start") { contentType(ContentType.Application.Json); setBody(EngagementStart(videoKey)) }.body<EngagementSession>()
        response.token.ifBlank { null }
    }.getOrNull()
    /**
     * Failures are dropped, and a null event is still posted.
     */
    internal suspend fun reportEngagement(event: EngagementBeat?) { runCatching { client.post("${api}engagement/heartbeat") { contentType(ContentType.Application.Json); setBody(event) } } }
    // The primary profile has no scope of its own and falls back to the pending one.
    private fun viewerScope(): String? = activeViewerProfile.value?.takeUnless { it.primary }?.id ?: viewerPendingScope
    /**
     * For example, profile id "kid" under identity "guest" opens "drataro-v2:guest:viewer:kid". A
     * null scope falls back to prefs().
     */
    private fun viewerPrefs(): SharedPreferences = viewerScope()?.let { context.getSharedPreferences("drataro-v2:$identity:viewer:$it", Application.MODE_PRIVATE) } ?: prefs()
    /**
     * For example, scope "a b" with path "x" gives api + "drataro-profiles/a%20b/x". A null scope
     * gives api + "x".
     */
    private fun savedPath(path: String, viewer: String? = viewerScope()): String = viewer?.let { api + "drataro-profiles/${Uri.encode(it)}/$path" } ?: api + path
    private fun HttpRequestBuilder.viewerWrite() { header(HttpHeaders.Origin, site.trimEnd('/')) }
    private fun applyViewerProfile(profile: ViewerProfile?) {
        // Captured before the pending scope is overwritten, so the comparison below sees only real
        // scope changes. Selecting the primary profile clears the pending scope to null.
        val previous = viewerScope()
        viewerPendingScope = profile?.takeUnless { it.primary }?.id
        activeViewerProfile.value = profile
        // Persists the chosen id, which updateViewerProfiles reads back to reselect the same
        // profile.
        prefs().edit().putString("viewer-profile", profile?.id).putString(VIEWER_SCOPE_KEY, viewerPendingScope).apply()
        if (previous != viewerScope()) { viewerGeneration += 1; restoreLocal() }
    }
    private fun updateViewerProfiles(result: ViewerProfiles) {
        viewerProfiles.value = result
        val selected = prefs().getString("viewer-profile", null)
        // Falls back to the first profile when the saved id is missing, and to null when the list
        // is empty.
        applyViewerProfile(result.profiles.firstOrNull { it.id == selected } ?: result.profiles.firstOrNull())
    }
    /**
     * An unknown id returns with nothing changed. The profile is applied synchronously before the
     * background task is launched.
     */
    internal fun selectViewerProfile(id: String) { val profile = viewerProfiles.value.profiles.firstOrNull { it.id == id } ?: return; applyViewerProfile(profile); scope.launch { selectViewerProfileTask() } }
    private var identity: String? = null
    // Pairs a cached title with the time it was loaded.
    private data class CachedTitle(val title: Title, val loadedAt: Long)


    /**
     * Each step is awaited in turn, so a later step starts only after the earlier one returns.
     */
    private suspend fun selectViewerProfileTask() {
        syncViewerList()
        syncProgress()
        resolveContinueTitles()
    }

    suspend fun syncViewerList() {
        val auth = authGeneration
        val viewer = viewerGeneration
        runCatching {
            client.get(savedPath(LIST_KEY)) {
                auth()
            }.body<ListResponse>().titles.toSet()
        }.onSuccess { titles ->
            if (auth != authGeneration || viewer != viewerGeneration) return
            myList.value = titles
            viewerPrefs().edit().putStringSet(LIST_KEY, titles).apply()
        }
    }

    private suspend inline fun <reified T> profileRequest(
        path: String = "",
        method: HttpMethod = HttpMethod.Get,
        payload: ViewerProfileEdit? = null,
    ): T = try {
        client.request("${api}drataro-profiles$path") {
            this.method = method
            auth()
            if (method != HttpMethod.Get) header(HttpHeaders.Origin, site.trimEnd('/'))
            payload?.let {
                contentType(ContentType.Application.Json)
                setBody(it)
            }
        }.body<T>()
    } catch (exception: ResponseException) {
        val message = runCatching { exception.response.body<ProfileErrorMessage>().error }
            .getOrNull()
            ?.takeIf { it.isNotBlank() }
            ?: "Não foi possível acessar seus perfis."
        throw IllegalArgumentException(message, exception)
    }

    internal suspend fun refreshViewerProfiles() {
        val auth = authGeneration
        val profiles: ViewerProfiles = profileRequest()
        if (auth == authGeneration) updateViewerProfiles(profiles)
    }

    internal suspend fun avatarCollections(): List<AvatarCollection> = try {
        client.request("${api}drataro-profiles/avatars") { method = HttpMethod.Get; auth(); if (method != HttpMethod.Get) header(HttpHeaders.Origin, site) }.body<AvatarCollections>().collections
    } catch (e: ResponseException) {
        val message = runCatching { e.response.body<ProfileErrorMessage>().error }.getOrNull()?.takeIf(String::isNotBlank) ?: "Não foi possível acessar seus perfis."
        throw IllegalArgumentException(message, e)
    }

    internal suspend fun saveViewerProfile(id: String?, details: ViewerProfileEdit?) {
        val generation = authGeneration
        val profiles = try {
            val response = if (id == null) {
                client.request("${api}drataro-profiles") { method = HttpMethod.Post; auth(); if (method != HttpMethod.Get) header(HttpHeaders.Origin, site); if (details != null) { contentType(ContentType.Application.Json); setBody(details) } }
            } else {
                client.request("${api}drataro-profiles/${Uri.encode(id)}") { method = HttpMethod.Put; auth(); if (method != HttpMethod.Get) header(HttpHeaders.Origin, site); if (details != null) { contentType(ContentType.Application.Json); setBody(details) } }
            }
            response.body<ViewerProfiles>()
        } catch (e: ResponseException) {
            val message = runCatching { e.response.body<ProfileErrorMessage>().error }.getOrNull()?.takeIf(String::isNotBlank) ?: "Não foi possível acessar seus perfis."
            throw IllegalArgumentException(message, e)
        }
        // Only apply the result if authentication hasn't changed since the request started.
        if (generation == authGeneration) updateViewerProfiles(profiles)
    }

    fun initialize(appContext: Context) {
        if (::context.isInitialized) return
        context = appContext.applicationContext as Application
        client.close()
        cookies = DrataroSessionCookies(context, site)
        client = newClient()
        cookies?.cachedAccount()?.let {
            identity = it.id.ifBlank { it.email }
            viewerPendingScope = prefs().getString(VIEWER_SCOPE_KEY, null)
            restoreAlertPreferences()
            session.value = Session(true, it)
        }
        restoreLocal()
    }

    internal suspend fun deleteViewerProfile(id: String) {
        val generation = authGeneration
        val path = "/" + Uri.encode(id)
        val deleteMethod = HttpMethod.Delete
        val profiles = try {
            client.request(api + "drataro-profiles" + path) {
                this.method = deleteMethod
                auth()
                if (deleteMethod != HttpMethod.Get) header(HttpHeaders.Origin, site)
            }.body<ViewerProfiles>()
        } catch (error: ResponseException) {
            throw IllegalArgumentException(runCatching { error.response.body<ProfileErrorMessage>().error }.getOrNull()
                .takeUnless { it.isNullOrBlank() } ?: "Não foi possível acessar seus perfis.", error)
        }
        if (generation == authGeneration) updateViewerProfiles(profiles)
    }

    private suspend fun refreshPremiumTheme() {
        if (!session.value.authenticated || !session.value.premium.isPremium) {
            appearanceRequest++
            premiumTheme.value = "default"
            return
        }
        val generation = authGeneration
        val requestIndex = ++appearanceRequest
        try {
            val saved = client.get(api + "premium/preferences") { auth() }.body<PremiumThemeRequest>()
            if (generation == authGeneration && requestIndex == appearanceRequest && session.value.premium.isPremium) {
                premiumTheme.value = saved.specialTheme.takeIf { it in drataroAppearances } ?: "default"
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: ResponseException) {
            if (generation == authGeneration && requestIndex == appearanceRequest && error.response.status.value in listOf(401, 403)) premiumTheme.value = "default"
        } catch (_: Exception) {
            // Other failures keep the current theme.
        }
    }

    internal suspend fun savePremiumTheme(value: String) {
        check(session.value.authenticated && session.value.premium.isPremium && value in drataroAppearances)
        val generation = authGeneration
        val requestIndex = ++appearanceRequest
        val saved = client.put(api + "premium/preferences") {
            auth()
            header(HttpHeaders.Origin, site)
            contentType(ContentType.Application.Json)
            setBody(PremiumThemeRequest(value))
        }.body<PremiumThemeRequest>()
        if (generation == authGeneration && requestIndex == appearanceRequest && session.value.premium.isPremium) {
            premiumTheme.value = saved.specialTheme.takeIf { it in drataroAppearances } ?: "default"
        }
    }

    suspend fun restoreSession() {
        if (cookies?.hasSession() != true) return
        val generation = authGeneration
        val next = runCatching { client.get("${api}auth/session").body<Session>() }.getOrElse { error ->
            // A 401 from the current auth generation means the stored session is gone.
            if (generation == authGeneration && error is ResponseException && error.response.status.value == 401) clearSession()
            return
        }
        if (generation != authGeneration) return
        val account = next.account
        if (!next.authenticated || account == null) { clearSession(); return }
        // The account id, or the email when the id is blank, becomes the identity that names the
        // preferences file read by prefs().
        val nextIdentity = account.id.ifBlank { account.email }
        // Release notifications are stopped and the release check reset only when the identity
        // actually changes, not on every restore.
        if (identity != nextIdentity) {
            ReleaseNotifications.stop(context)
            latestReleaseCheck = null
            identity = nextIdentity
            restoreAlertPreferences()
        }
        session.value = next
        cookies?.remember(account)
        viewerPendingScope = prefs().getString(VIEWER_SCOPE_KEY, null)
        restoreLocal()
        refreshPremiumTheme()
        refreshAlerts()
        // A profile-loading failure is swallowed so the list and progress syncs still run.
        runCatching { refreshViewerProfiles() }
        syncViewerList()
        syncProgress()
    }

    private fun clearSession() {
        ReleaseNotifications.stop(context)
        latestReleaseCheck = null
        runCatching {
            CookieManager.getInstance().setCookie(site, "drataro_my_list_session=; Path=/; Max-Age=0; Secure; HttpOnly")
            CookieManager.getInstance().flush()
        }
        authGeneration += 1
        cookies?.invalidateAndClear()
        client.close()
        // Start the next signed-in generation with a fresh cookie view. Any
        // in-flight read from the previous client now sees an old authority.
        cookies = DrataroSessionCookies(context, site)
        client = newClient()
        session.value = Session()
        alerts.value = emptySet()
        alertsReady = false
        // With identity "guest", restoreLocal empties progress and the list without reading any
        // stored values.
        identity = "guest"
        restoreLocal()
        appearanceRequest += 1
        premiumTheme.value = "default"
        viewerGeneration += 1
        viewerPendingScope = null
        viewerProfiles.value = ViewerProfiles()
        activeViewerProfile.value = null
    }

    private fun prefs() = context.getSharedPreferences("drataro-v2:$identity", Context.MODE_PRIVATE)
 
    private fun restoreLocal() {
        if (identity == "guest") { progresses.value = emptyList(); myList.value = emptySet(); return }
        progresses.value = runCatching {
            // A missing value falls back to "[]", and any decode failure gives an empty list
            // rather than throwing.
            drataroJson.decodeFromString<List<WatchProgress>>(viewerPrefs().getString("progress", "[]")!!)
        }.getOrDefault(emptyList())
        myList.value = viewerPrefs().getStringSet(LIST_KEY, emptySet())!!.toSet()
    }

    private fun persistProgress() {
        // Progress is written only while the session is authenticated, so guest progress stays in
        // memory and is lost on restart.
        if (session.value.authenticated) viewerPrefs().edit().putString("progress", drataroJson.encodeToString(progresses.value)).apply()
    }

    suspend fun refresh() {
        lock.withLock {
            // The spinner shows only when no titles exist yet, so a refresh over a loaded catalog
            // keeps showing it.
            catalog.value = catalog.value.copy(error = null, isLoading = catalog.value.titles.isEmpty())
            try {
                val loaded = loadCatalog(
                    catalog.value,
                    { fetchTitles() },
                    { fetchHome() },
                    { fetchCollections() }
                )
                catalog.value = loaded
                // With the cache emptied, the next `detail` call refetches every title against the
                // new catalog.
                detailCache.clear()
                detailRevision.value += 1
                if (session.value.authenticated) {
                    val current = authGeneration
                    // A failed session request becomes null and leaves the current session
                    // untouched.
                    val loadedSession = runCatching {
                        client.get("${api}auth/session") { auth() }.body<Session>()
                    }.getOrNull()
                    // Responses that arrive after a sign-in or sign-out are ignored.
                    if (loadedSession != null && current == authGeneration && loadedSession.authenticated) {
                        val premiumChanged = loadedSession.premium.isPremium != session.value.premium.isPremium
                        session.value = loadedSession
                        if (premiumChanged) refreshPremiumTheme()
                        refreshAlerts()
                    } else if (loadedSession != null && current == authGeneration) {
                        logout()
                    }
                }
                if (session.value.authenticated) syncProgress()
            } catch (cause: CancellationException) {
                throw cause
            } catch (cause: Exception) {
                // Non-HTTP failures give a null status and get the connection message.
                val status = (cause as? ResponseException)?.response?.status?.value
                val message = when (status) {
                    401, 403 -> "Acesso não autorizado. Entre na sua conta e tente novamente."
                    else -> "Verifique sua conexão e tente novamente."
                }
                catalog.value = catalog.value.copy(isLoading = false, error = message)
            }
        }
    }

    suspend fun detail(slug: String, fresh: Boolean = false): Title {
        // A title loaded at 10,000 ms is served from cache until 39,999 ms, and `fresh` always
        // skips the cache.
        if (!fresh) detailCache[slug]?.takeIf { SystemClock.elapsedRealtime() - it.loadedAt < 30_000L }?.let { return it.title }
        val response = client.get("${api}titles/${Uri.encode(slug)}") {
            parameter("native", 1)
        }.body<TitleResponse>()
        val title = checkNotNull(response.title) { "Conteúdo não encontrado." }
        check(title.visible()) { "Este conteúdo ainda não foi publicado." }
        // A missing or unpublished title throws above, so only visible titles are cached.
        detailCache[slug] = CachedTitle(title, SystemClock.elapsedRealtime())
        identifyProgress(title)
        return title
    }
    suspend fun openDetail(slug: String): Title = retryInitialDetail { detail(slug) }


    /** Points every progress entry whose video key belongs to [title] at that
     *  title's slug and persists the result. */
    private fun identifyProgress(title: Title) {
        val videoKeys = title.queue().map(PlaybackItem::videoKey).toSet()
        val misaligned = progresses.value.any { it.videoKey in videoKeys && it.titleSlug != title.slug }
        if (!misaligned) return
        val updated = progresses.value.map { progress ->
            if (progress.videoKey in videoKeys) progress.copy(titleSlug = title.slug) else progress
        }
        progresses.value = updated
        persistProgress()
    }

    /** Loads the details of available catalog titles, one after another, until no
     *  resumable progress entry is left without a title slug. */
    suspend fun resolveContinueTitles() {
        if (progresses.value.none { it.resumable() && it.titleSlug.isBlank() }) return
        catalog.value.titles.filter { it.available() }.forEach { item ->
            if (progresses.value.none { it.resumable() && it.titleSlug.isBlank() }) return
            runCatching { detail(item.slug) }
        }
    }

    /** Signs in with a Google ID token sent as a bearer token. */
    suspend fun login(idToken: String) {
        client.post("${api}auth/google") {
            header(HttpHeaders.Authorization, "Bearer $idToken")
        }
        finishLogin()
    }

    suspend fun loginDrataro(email: String, password: String) {
        if (!android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            throw IllegalArgumentException("Informe um e-mail válido.")
        }
        try {
            client.post("${api}consumer/login") {
                header(HttpHeaders.Origin, site)
                contentType(ContentType.Application.Json)
                setBody(mapOf("login" to email, "password" to password))
            }
        } catch (error: ResponseException) {
            throw IllegalArgumentException(
                when (error.response.status.value) {
                    400, 401 -> "E-mail ou senha incorretos."
                    429 -> "Muitas tentativas. Aguarde e tente novamente."
                    else -> "Não foi possível entrar. Tente novamente."
                },
                error
            )
        }
        finishLogin()
    }

    /**
     * Sends the registration to Drataro and returns the ticket of the
     * confirmation code it sends. A rejected request is reported with the
     * server's error message when it has one.
     */
    internal suspend fun requestRegistrationCode(
        username: String,
        name: String,
        email: String,
        password: String,
        acceptedTerms: Boolean
    ): String = try {
        val response = client.post("${api}consumer/register") {
            header(HttpHeaders.Origin, site)
            contentType(ContentType.Application.Json)
            setBody(
                RegistrationDetails(
                    username,
                    name,
                    email,
                    password,
                    acceptedTerms
                )
            )
        }.body<RegistrationResponse>()
        response.ticket ?: error("A Drataro não confirmou o envio do código.")
    } catch (error: ResponseException) {
        val message = error.response.runCatching {
            body<RegistrationResponse>().error
        }.getOrNull() ?: "Não foi possível concluir o cadastro. Tente novamente."
        throw IllegalArgumentException(message, error)
    }

    internal suspend fun confirmRegistrationCode(ticket: String, code: String) {
        try {
            client.post("${api}consumer/register-confirm") {
                header(HttpHeaders.Origin, site)
                contentType(ContentType.Application.Json)
                setBody(RegistrationCode(ticket, code))
            }.body<RegistrationResponse>()
        } catch (error: ResponseException) {
            val text = runCatching { error.response.body<RegistrationResponse>().error }.getOrNull()
            throw IllegalArgumentException(text ?: "Não foi possível concluir o cadastro. Tente novamente.", error)
        }
    }

    internal suspend fun requestPasswordReset(email: String) {
        try {
            client.post("${api}consumer/forgot") {
                header(HttpHeaders.Origin, site)
                contentType(ContentType.Application.Json)
                setBody(PasswordRecoveryEmail(email))
            }.body<RegistrationResponse>()
        } catch (error: ResponseException) {
            val text = runCatching { error.response.body<RegistrationResponse>().error }.getOrNull()
            throw IllegalArgumentException(text ?: "Não foi possível concluir o cadastro. Tente novamente.", error)
        }
    }

    internal suspend fun updateAccountIdentity(): Account {
        val generation = authGeneration
        val current = client.get("${api}auth/session").body<Session>()
        val updated = current.account
            ?: throw IllegalStateException("Entre novamente para alterar sua conta.")
        // The session must still belong to the same login: no re-auth in between and the same identity.
        val updatedIdentity = updated.id.ifBlank { updated.email }
        if (!current.authenticated || generation != authGeneration || updatedIdentity != identity) {
            throw IllegalStateException("Entre novamente para alterar sua conta.")
        }
        session.value = current
        cookies?.remember(updated)
        return updated
    }

    private val emailRegex = Regex("""^[\w+.-]+@([\w-]+\.)+[\w-]{2,4}$""")
    private val phoneRegex = Regex("""^(\+)?\d([-. ]?\(?\d{2}\)?)([-. ]?\d+)+$""")

    suspend fun linkDevice(
        email: String,
        terms: Boolean = true
    ): RegistrationResponse {
        require(email.isNotBlank()) { "Informe seu e-mail para continuar." }
        require(email.matches(emailRegex)) { "Informe um e-mail válido." }
        require(terms) { "Aceite os termos para continuar." }
        return registrationRequest(
            path = "device/link",
            payload = linkDevicePayload(email, terms)
        )
    }

    suspend fun activateLinkedDevice(
        email: String,
        verification: String,
        terms: Boolean = true
    ): LoginResponse {
        require(email.isNotBlank()) { "Informe seu e-mail para continuar." }
        require(email.matches(emailRegex)) { "Informe um e-mail válido." }
        require(verification.length >= 4) { "Informe o código de acesso." }
        require(terms) { "Aceite os termos para continuar." }

        val login = try {
            client.post("${api}consumer/customer/login") {
                header(HttpHeaders.Origin, site.trimEnd('/'))
                contentType(ContentType.Application.Json)
                setBody(linkedDeviceLoginPayload(email, verification, terms))
            }.body<LoginResponse>()
        } catch (error: ResponseException) {
            val message = runCatching { error.response.body<RegistrationResponse>() }
                .getOrNull()
                ?.error

            throw IllegalArgumentException(
                message ?: "Não foi possível ativar este aparelho. Revise o e-mail e o código recebido.",
                error
            )
        }

        finishLogin()

        return login
    }

    suspend fun changeEmail(
        email: String,
        verification: String
    ): RegistrationResponse {
        require(email.matches(emailRegex)) { "Informe um e-mail válido." }
        require(verification.isNotBlank()) { "Informe o código de verificação." }
        return submitAccountChange(
            path = "customer/account/email/change",
            fields = buildMap {
                put("new_email", email)
                put("code", verification)
            }
        )
    }

    suspend fun changePhone(
        phone: String,
        verification: String
    ): RegistrationResponse {
        require(phone.matches(phoneRegex)) { "Informe um telefone válido." }
        require(verification.isNotBlank()) { "Informe o código de verificação." }
        return submitAccountChange(
            path = "customer/account/phone/change",
            fields = buildMap {
                put("new_phone", phone)
                put("code", verification)
            }
        )
    }

    suspend fun changePassword(
        currentPassword: String,
        newPassword: String,
        verification: String
    ): RegistrationResponse {
        require(currentPassword.isNotBlank()) { "Informe sua senha atual." }
        require(newPassword.length >= 8) { "Use uma nova senha com pelo menos 8 caracteres." }
        require(verification.isNotBlank()) { "Informe o código de verificação." }
        return submitAccountChange(
            path = "customer/account/password/change",
            fields = buildMap {
                put("current_password", currentPassword)
                put("password", newPassword)
                put("code", verification)
            }
        )
    }

    internal suspend fun submitAccountChange(
        path: String,
        fields: Map<String, String>
    ): RegistrationResponse {
        check(session.value.authenticated) { "Entre novamente para alterar sua conta." }

        return try {
            client.post("${api}consumer/$path") {
                header(HttpHeaders.Origin, site)
                contentType(ContentType.Application.Json)
                setBody(fields)
            }.body<RegistrationResponse>()
        } catch (error: ResponseException) {
            val apiMessage = runCatching { error.response.body<RegistrationResponse>() }
                .getOrNull()
                ?.error
            throw IllegalArgumentException(
                apiMessage ?: "Não foi possível alterar a conta. Tente novamente.",
                error
            )
        }
    }

    // Accounts with a password prove the change with it; the others send the ticket and code
    // of the security e-mail.
    private fun accountProof(currentPassword: String, proofTicket: String?, code: String): Map<String, String> =
        if (proofTicket == null) mapOf("currentPassword" to currentPassword) else mapOf("ticket" to proofTicket, "code" to code)

    // The change is already saved, so a failed refresh of the account is not reported.
    private suspend fun refreshAccountAfterChange() {
        try {
            updateAccountIdentity()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
        }
    }

    /** Sends a code to the account's e-mail and returns its ticket. */
    internal suspend fun sendAccountSecurityEmailCode(): String =
        submitAccountChange("edit-code", emptyMap()).ticket
            ?: throw IllegalStateException("A Drataro não confirmou o envio do código.")

    /** Asks for the change to [email] and returns the ticket of the code sent to that address. */
    internal suspend fun requestAccountEmailChange(email: String, currentPassword: String, proofTicket: String?, code: String): String =
        submitAccountChange("email", accountProof(currentPassword, proofTicket, code) + mapOf("email" to email.trim())).ticket
            ?: throw IllegalStateException("A Drataro não confirmou o envio do código.")

    internal suspend fun confirmAccountEmailChange(ticket: String, code: String) {
        submitAccountChange("email-confirm", mapOf("ticket" to ticket, "code" to code))
        refreshAccountAfterChange()
    }

    internal suspend fun changeAccountPassword(currentPassword: String, proofTicket: String?, code: String, password: String, confirmation: String) {
        submitAccountChange("password", accountProof(currentPassword, proofTicket, code) + mapOf("password" to password, "confirmation" to confirmation))
        refreshAccountAfterChange()
    }

    /** Saves the account's name and username and returns the account as the server now has it. */
    internal suspend fun updateAccountIdentity(name: String, username: String): Account {
        submitAccountChange("profile", mapOf("name" to name.trim(), "username" to username.trim()))
        return updateAccountIdentity()
    }

    private fun linkDevicePayload(email: String, terms: Boolean) = buildJsonObject {
        put("email", email.trim())
        put("terms", terms)
    }

    private fun linkedDeviceLoginPayload(email: String, verification: String, terms: Boolean) = buildJsonObject {
        put("email", email.trim())
        put("code", verification)
        put("terms", terms)
    }

    private suspend inline fun <reified T> registrationRequest(
        path: String,
        payload: T,
        fallback: String = "Não foi possível concluir o cadastro. Tente novamente."
    ): RegistrationResponse = try {
        client.post("${api}consumer/$path") {
            header(HttpHeaders.Origin, site)
            contentType(ContentType.Application.Json)
            setBody(payload)
        }.body<RegistrationResponse>()
    } catch (error: ResponseException) {
        val apiMessage = runCatching { error.response.body<RegistrationResponse>() }
            .getOrNull()
            ?.error
        throw IllegalArgumentException(
            apiMessage ?: fallback,
            error
        )
    }

    private suspend fun finishLogin() {
        val current = client.get("${api}auth/session") {
            auth()
        }.body<Session>()
        // This throws before any state changes, so a failed confirmation leaves the previous
        // session in place.
        check(current.authenticated && current.account != null) { "O servidor n\u00e3o confirmou sua conta." }
        // Bumping this before the new session is set makes any list request still running from the
        // earlier login discard its answer.
        authGeneration++
        ReleaseNotifications.stop(context)
        latestReleaseCheck = null
        session.value = current
        cookies?.remember(current.account)
        val account = current.account!!
        // Accounts without an id fall back to their e-mail as the local identity.
        val accountIdentity = account.id.ifBlank { current.account.email }
        check(accountIdentity.isNotBlank()) { "Conta sem identifica\u00e7\u00e3o." }
        identity = accountIdentity
        viewerPendingScope = prefs().getString(VIEWER_SCOPE_KEY, null)
        restoreLocal()
        restoreAlertPreferences()
        refreshPremiumTheme()
        refreshAlerts()
        // A failure in refreshViewerProfiles or syncProgress is swallowed so login still
        // completes; failures in the other refresh steps propagate.
        runCatching { refreshViewerProfiles() }
        syncViewerList()
        runCatching { syncProgress() }
        resolveContinueTitles()
    }

    internal suspend fun offlineSessionCookies(): List<Cookie> =
        cookies?.get(Url(site)).orEmpty()

    suspend fun logout() {
        // A failed server logout is ignored, so clearSession always runs.
        runCatching {
            client.post("${api}auth/logout") {
                auth()
            }
        }
        clearSession()
    }

    suspend fun playerOptions(item: PlaybackItem): PlaybackOptions =
        client.get(
            "${api}player-options/${if (item.episode) "episode" else item.mediaType}/${Uri.encode(item.id)}"
        ).body()

    suspend fun toggleList(slug: String) {
        val authGen = authGeneration
        val viewerGen = viewerGeneration
        val current = myList.value
        // Flips membership: with {a, b}, slug b gives {a} and slug c gives {a, b, c}.
        val next = if (slug in current) current - slug else current + slug
        if (!session.value.authenticated) {
            myList.value = next
        } else {
            val saved = client.put(savedPath(LIST_KEY)) {
                auth()
                viewerWrite()
                contentType(ContentType.Application.Json)
                setBody(ListResponse(next.toList()))
            }.body<ListResponse>().titles.toSet()
            // A login change or viewer switch during the request makes this answer stale.
            if (authGen != authGeneration || viewerGen != viewerGeneration) return
            // The server's returned list replaces the local one, not the computed next set.
            myList.value = saved
        }
        if (session.value.authenticated) {
            viewerPrefs().edit().putStringSet(LIST_KEY, myList.value).apply()
        }
    }

    private fun restoreAlertPreferences() {
        val saved = prefs().getStringSet(ALERTS_KEY, null)
        alerts.value = saved.orEmpty().toSet()
        // A missing key leaves alertsReady false, while a saved empty set makes it true.
        alertsReady = saved != null
    }

    /**
     * Prunes notification history and posted notifications to the new set, bumps alertRevision and
     * clears the check throttle only on the first save or when the set changes; the set is always
     * written to prefs and published.
     */
    private fun saveAlertPreferences(enabledIds: Set<String>) {
        if (!alertsReady || alerts.value != enabledIds) {
            alertRevision++
            latestReleaseCheck = null
            ReleaseNotificationHistory(prefs()).retain(enabledIds)
            ReleaseNotifications.retainPosted(context, enabledIds)
        }
        prefs().edit().putStringSet(ALERTS_KEY, enabledIds).apply()
        alerts.value = enabledIds
        alertsReady = true
    }

    /**
     * Alerts need both an authenticated session and premium; every alert path checks this before
     * and after any network wait.
     */
    private fun canUseAlerts() = session.value.authenticated && session.value.premium.isPremium

    private suspend fun fetchAlertPreferences(): AlertResponse = client.get("${api}premium/alerts") {
        auth()
    }.body<AlertResponse>()

    /**
     * The generation read before taking the lock lets a waiting refresh drop out if auth changed
     * while it queued.
     */
    private suspend fun refreshAlerts() {
        val generation = authGeneration
        alertLock.withLock {
            if (generation != authGeneration) return@withLock
            if (!canUseAlerts()) {
                // The revision moves only when a known set is discarded, so repeated clears do not
                // bump it.
                if (alertsReady) alertRevision++
                alerts.value = emptySet()
                alertsReady = false
                // Without alert access, the known set and delivery are reset, so the next toggle
                // must fetch.
                ReleaseNotifications.stop(context)
                latestReleaseCheck = null
                return@withLock
            }
            try {
                val enabled = fetchAlertPreferences().enabledTitleIds()
                // Auth or premium may have changed during the fetch, so the result is saved only
                // if both still hold.
                if (generation == authGeneration && canUseAlerts()) {
                    saveAlertPreferences(enabled)
                    syncReleaseDelivery()
                }
            } catch (e: CancellationException) {
                // Rethrown so cancellation of the coroutine is not swallowed by the general catch
                // below.
                throw e
            } catch (e: Exception) {
                // A failed refresh keeps the alerts known so far.
            }
        }
    }

    suspend fun toggleAlert(titleId: String) {
        val generation = authGeneration
        alertLock.withLock {
            if (generation != authGeneration) return@withLock
            // Throws IllegalStateException for a blank id or a session without alert access.
            check(titleId.isNotBlank() && canUseAlerts())
            // The stored set is used once known; otherwise the server's set is fetched first.
            val current = if (alertsReady) alerts.value else fetchAlertPreferences().enabledTitleIds()
            if (generation != authGeneration || !canUseAlerts()) return@withLock
            // For current {a, b}, toggling b sends enabled false and saves {a}; toggling c sends
            // true and saves {a, b, c}.
            val enabled = titleId !in current
            client.put("${api}premium/alerts") {
                auth()
                viewerWrite()
                contentType(ContentType.Application.Json)
                setBody(AlertWrite(titleId, enabled))
            }
            // Local state changes only after the put returns; if the put throws, the stored set
            // stays as it was.
            if (generation == authGeneration && canUseAlerts()) {
                saveAlertPreferences(if (enabled) current + titleId else current - titleId)
                syncReleaseDelivery()
            }
        }
    }

    internal fun syncReleaseDelivery() {
        if (!canUseAlerts()) return
        if (!ReleaseNotifications.canPost(context)) {
            ReleaseNotifications.stop(context)
            return
        }
        ReleaseNotifications.schedule(context)
        // elapsedRealtime is monotonic, so wall-clock changes do not affect the throttle.
        val checkedAt = SystemClock.elapsedRealtime()
        // With previous 1,000,000 ms, a call at 1,200,000 returns early, while one at 1,400,000
        // starts a refresh.
        val previous = latestReleaseCheck
        // Checks run at most once every five minutes.
        if (previous != null && checkedAt - previous < 300_000L) {
            return
        }
        latestReleaseCheck = checkedAt
        // Launched rather than called, since callers inside alertLock would otherwise wait on the
        // same lock.
        scope.launch { refreshAlerts() }
    }

    /**
     * Requires every step to succeed in order: session, optional manual notices, alert
     * preferences, then per-title checks. A 401 or 403 on any of them stops notifications if
     * authGeneration is unchanged.
     */
    internal suspend fun checkReleaseNotifications() {
        // Holding releaseCheckLock across every request keeps overlapping calls from posting the
        // same notice twice.
        releaseCheckLock.withLock {
            val current = cookies
            // A missing session or the "guest" identity turns notifications off instead of just
            // skipping this run.
            if (current == null || !current.hasSession() || identity == "guest") {
                ReleaseNotifications.stop(context)
                return
            }

            if (!ReleaseNotifications.canPost(context)) return

            val requestGeneration = authGeneration
            val requestIdentity = identity
            try {
                val freshSession: Session = client.get("${api}auth/session") { auth() }.body()
                // The request suspended, so any session change made meanwhile makes this response
                // stale.
                if (requestGeneration != authGeneration || requestIdentity != identity) return
                // The account matches when its id equals the saved identity, or its email does
                // when the id is blank.
                if (!freshSession.authenticated ||
                    freshSession.account?.let { it.id.ifBlank { it.email } } != requestIdentity ||
                    !freshSession.premium.isPremium) {
                    ReleaseNotifications.stop(context)
                    return
                }

                try {
                    val manualNotices: ManualNotices = client.get("${api}premium/manual-notices") { auth() }.body()
                    if (requestGeneration != authGeneration || requestIdentity != identity) return
                    val preferences = prefs()
                    val seen = preferences.getStringSet("manual-notice-history", emptySet()).orEmpty()
                    // Notices are tried from the end of the list backwards, and a notice counts as
                    // new only when post returns true, so a failed post is retried next time.
                    val newNotices = manualNotices.notices.asReversed().filter { it.id !in seen && ReleaseNotifications.post(context, it) }
                    if (newNotices.isNotEmpty()) {
                        // Pruned to ids still on the server plus the new ones, so with seen {a,b},
                        // server list [b,c] and c posted, the history becomes {b,c}.
                        preferences.edit().putStringSet("manual-notice-history",
                            seen.intersect(manualNotices.notices.map(ManualNotice::id).toSet()) + newNotices.map(ManualNotice::id)).apply()
                    }
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    // Manual notices are optional; title alerts are still checked.
                }

                // The preferences are read and saved under alertLock, and alertRevision is
                // captured alongside them. A later change to alertRevision can then end the title
                // loop.
                val alertState = alertLock.withLock {
                    if (requestGeneration != authGeneration || identity != requestIdentity) return@withLock null
                    val response = fetchAlertPreferences()
                    if (requestGeneration != authGeneration || identity != requestIdentity) return@withLock null
                    saveAlertPreferences(response.enabledTitleIds())
                    response.deviceTitleIds() to alertRevision
                } ?: return
                val (enabled, requestRevision) = alertState
                val history = ReleaseNotificationHistory(prefs())
                // History and posted notifications for titles no longer enabled are dropped before
                // the empty-set return, so turning every alert off also clears them.
                history.retain(enabled)
                ReleaseNotifications.retainPosted(context, enabled)
                if (enabled.isEmpty()) return
                // Fetched without auth(), so only the per-title filter below ties results to this
                // account.
                val titles: TitlesResponse = client.get("${api}titles").body()
                for (alert in titles.titles.filter { it.id in enabled && it.slug.isNotBlank() && it.visible() }) {
                    // Rechecked before and after each per-title request, because the loop can run
                    // long enough for the session or the alert choices to change.
                    if (requestGeneration != authGeneration || requestRevision != alertRevision) return
                    // A title that fails to load is skipped.
                    val title = try {
                        client.get("${api}titles/${Uri.encode(alert.slug)}").body<TitleResponse>().title
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        continue
                    }
                    if (requestGeneration != authGeneration || requestRevision != alertRevision) return
                    // Skips a title whose detail response has no title, a different id or a hidden
                    // title.
                    if (title == null || title.id != alert.id || !title.visible()) continue
                    history.observe(title) { ReleaseNotifications.post(context, title, it) }
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: ResponseException) {
                // The status is acted on only while authGeneration is unchanged, so a rejection of
                // an already replaced session does not stop the new session's notifications.
                if (requestGeneration == authGeneration && e.response.status.value in listOf(401, 403)) {
                    ReleaseNotifications.stop(context)
                }
            } catch (e: Exception) {
                // Other failures end this check; the next check tries again.
            }
        }
    }

    private suspend fun syncProgress() {
        val generation = authGeneration
        val viewer = viewerGeneration
        // Network or parse failures are swallowed and leave local progress unchanged.
        runCatching {
            val response = client.get(savedPath("watch-progress?limit=100")) {
                auth()
            }.body<ProgressResponse>()
            // runCatching is inline, so this return leaves syncProgress itself, without persisting
            // anything.
            if (generation != authGeneration || viewer != viewerGeneration) return
            val current = progresses.value.associateBy(WatchProgress::videoKey).toMutableMap()
            // A remote entry replaces the local one unless the local entry is newer.
            response.progresses.forEach { remote ->
                val local = current[remote.videoKey]
                // Ties go to the remote entry: with both times at 10, the remote copy replaces the
                // local one.
                if (local == null || local.time() <= remote.time()) {
                    current[remote.videoKey] = remote.copy(
                        titleSlug = remote.titleSlug.ifBlank { local?.titleSlug.orEmpty() },
                    )
                }
            }
            // Sorting by time and taking 100 keeps the same cap that saveProgress
            // applies.
            progresses.value = current.values.sortedByDescending(WatchProgress::time).take(100)
            persistProgress()
        }
    }

    suspend fun saveProgress(item: PlaybackItem, positionMs: Long, durationMs: Long, completed: Boolean = false) {
        // Short or unknown playback is ignored: positionMs 2_500 or durationMs 0 saves nothing.
        if (!item.tracksProgress() || positionMs < 3_000 || durationMs <= 0) return
        // Milliseconds become fractional seconds, so 90_500 ms is stored as 90.5.
        val saved = WatchProgress(item.videoKey(), positionMs / 1000.0, durationMs / 1000.0, item.titleSlug, System.currentTimeMillis(), completed = completed)
        // The new entry goes to the front and replaces any older entry with the same videoKey,
        // which keeps keys unique.
        progresses.value = (listOf(saved) + progresses.value.filterNot { it.videoKey == saved.videoKey }).take(100)
        persistProgress()
        // The local save always happens, but the server write happens only when signed in, and its
        // failure is ignored.
        if (!session.value.authenticated) return
        runCatching {
            client.put(savedPath("watch-progress")) {
                auth()
                viewerWrite()
                contentType(ContentType.Application.Json)
                setBody(ProgressWrite(saved.videoKey, saved.positionSeconds, saved.durationSeconds, saved.titleSlug, saved.completed))
            }
        }
    }

    /**
     * Generations are captured at call time, so a save queued before a sign-out or viewer switch
     * never runs.
     */
    fun saveProgressAsync(item: PlaybackItem, position: Long, duration: Long, completed: Boolean = false) {
        val generation = authGeneration
        val viewer = viewerGeneration
        scope.launch {
            if (generation == authGeneration && viewer == viewerGeneration) saveProgress(item, position, duration, completed)
        }
    }

    /**
     * Returns null for items that don't track progress and for entries that are not resumable.
     */
    fun progressFor(item: PlaybackItem): WatchProgress? =
        progresses.value.firstOrNull { item.tracksProgress() && it.videoKey == item.videoKey() && it.resumable() }

    /**
     * A storageKey wins and is URL-encoded under api + "media/"; only without one is legacyPath
     * resolved through absolute.
     */
    fun asset(asset: Asset?): String? = asset?.storageKey?.let { api + "media/" + Uri.encode(it) } ?: asset?.legacyPath?.let(::absolute)
    fun media(key: String?): String? = key?.let { api + "media/" + Uri.encode(it) }
    fun absolute(path: String): String = if (path.startsWith("https://")) path else site + path.trimStart('/')
    fun cover(title: Title): String? = asset(title.assets["cover"])
    // Prefers the episode thumbnail, then its legacy path, then the season cover and the title cover.
    fun episodeCover(title: Title, season: Season?, episode: Episode): String? =
        media(episode.thumbnail_key?.takeIf(String::isNotBlank))
            ?: episode.thumbnail_legacy_path?.takeIf(String::isNotBlank)?.let(::absolute)
            ?: asset(season?.assets?.get("cover")) ?: cover(title)
    /**
     * Tablets try "banner" first, phones try "banner_mobile" first; both then fall back to
     * "banner" and the cover.
     */
    fun banner(title: Title, tablet: Boolean): String? =
        asset(title.assets[if (tablet) "banner" else "banner_mobile"]) ?: asset(title.assets["banner"]) ?: cover(title)
    fun logo(title: Title): String? =
        asset(title.assets["logo_page"] ?: title.assets["logo_carousel"] ?: title.assets["logo"])
    // Any season banner wins over the series banners; the season cover and the title cover are the last fallbacks.
    fun detailBanner(title: Title, season: Season?, wide: Boolean): String? {
        // The wide flag only changes which banner key is tried first, at both the season level and
        // the title level.
        val keys = if (wide) listOf("banner", "banner_mobile") else listOf("banner_mobile", "banner")
        keys.firstNotNullOfOrNull { key -> asset(season?.assets?.get(key)) }?.let { return it }
        keys.firstNotNullOfOrNull { key -> asset(title.assets[key]) }?.let { return it }
        return asset(season?.assets?.get("cover")) ?: cover(title)
    }
    /**
     * Unlike the banners, there is no cover fallback, so this returns null when no logo asset
     * exists.
     */
    fun detailLogo(title: Title, season: Season?): String? {
        val keys = listOf("logo_page", "logo_carousel", "logo")
        return keys.firstNotNullOfOrNull { key -> asset(season?.assets?.get(key)) }
            ?: keys.firstNotNullOfOrNull { key -> asset(title.assets[key]) }
    }
    fun carouselLogo(title: Title): String? = asset(title.assets["logo_carousel"]) ?: logo(title)
    fun collectionCover(collection: Collection): String? = media(collection.coverKey) ?: collection.coverUrl?.let(::absolute)

    /**
     * Returns an empty string when no language has been saved.
     */
    fun preferredAudio(): String = context.getSharedPreferences("drataro-player", Context.MODE_PRIVATE).getString("audio-language", "").orEmpty()
    /**
     * The value is passed through audioLanguage() before storing, so preferredAudio returns that
     * form, not the raw input.
     */
    fun preferAudio(language: String) { context.getSharedPreferences("drataro-player", Context.MODE_PRIVATE).edit { putString("audio-language", audioLanguage(language)) } }

    private fun HttpRequestBuilder.auth() = Unit
}
