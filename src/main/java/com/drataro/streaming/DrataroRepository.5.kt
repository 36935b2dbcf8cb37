package com.drataro.streaming

import android.app.Application
import android.content.Context
import android.net.Uri
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.put
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow

object DrataroRepository {
    private var context: Application? = null
    internal lateinit var api: String
    lateinit var site: String
        private set
    internal lateinit var client: HttpClient
    private var cookies: DrataroSessionCookies? = null
    private val session = MutableStateFlow(Session(false, null))
    private var identity: String? = null
    private var pendingViewerId: String? = null
    internal var authGeneration = 0
    private var appearanceRequest = 0
    private val premiumTheme = MutableStateFlow("default")
    fun initialize(appContext: Context) {
        if (context != null) return
        context = appContext.applicationContext as Application
        client.close()
        cookies = DrataroSessionCookies(context!!, site)
        client = newClient()
        cookies?.cachedAccount()?.let {
            identity = it.id.ifBlank { it.email }
            pendingViewerId = prefs().getString("viewer-scope", null)
            restoreAlertPreferences()
            session.value = Session(true, it)
        }
        restoreLocal()
    }

    internal suspend fun deleteViewerProfile(id: String) {
        val authenticatedState = authGeneration
        val path = "/" + Uri.encode(id)
        val deleteMethod = HttpMethod.Delete
        val profiles = try {
            client.request(api + "drataro-profiles" + path) {
                this.method = deleteMethod
                auth()
                if (deleteMethod != HttpMethod.Get) header(HttpHeaders.Origin, site.trimEnd(*charArrayOf()))
            }.body<ViewerProfiles>()
        } catch (error: ResponseException) {
            throw IllegalArgumentException(runCatching { error.response.body<ProfileErrorMessage>().error }.getOrNull()
                .takeUnless { it.isNullOrBlank() } ?: "Não foi possível acessar seus perfis.", error)
        }
        if (authenticatedState == authGeneration) updateViewerProfiles(profiles)
    }

    private suspend fun refreshPremiumTheme() {
        if (!session.value.authenticated || !session.value.premium.isPremium()) {
            appearanceRequest++
            premiumTheme.value = "default"
            return
        }
        val authenticatedState = authGeneration
        val requestIndex = ++appearanceRequest
        try {
            val saved = client.get(api + "premium/preferences") { auth() }.body<PremiumThemeRequest>()
            if (authenticatedState == authGeneration && requestIndex == appearanceRequest && session.value.premium.isPremium()) {
                premiumTheme.value = saved.specialTheme.takeIf { it in drataroAppearances } ?: "default"
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: ResponseException) {
            if (authenticatedState == authGeneration && requestIndex == appearanceRequest && error.response.status.value in listOf(401, 403)) premiumTheme.value = "default"
        } catch (_: Exception) {
            // Other failures keep the current theme.
        }
    }

    internal suspend fun savePremiumTheme(value: String) {
        check(session.value.authenticated && session.value.premium.isPremium() && value in drataroAppearances)
        val authenticatedState = authGeneration
        val requestIndex = ++appearanceRequest
        val saved = client.put(api + "premium/preferences") {
            auth()
            header(HttpHeaders.Origin, site.trimEnd(*charArrayOf()))
            contentType(ContentType.Application.Json)
            setBody(PremiumThemeRequest(value))
        }.body<PremiumThemeRequest>()
        if (authenticatedState == authGeneration && requestIndex == appearanceRequest && session.value.premium.isPremium()) {
            premiumTheme.value = saved.specialTheme.takeIf { it in drataroAppearances } ?: "default"
        }
    }

}
