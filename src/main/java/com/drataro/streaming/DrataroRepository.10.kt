package com.drataro.streaming

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.ResponseException
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.logging.DEFAULT
import io.ktor.client.plugins.logging.LogLevel
import io.ktor.client.plugins.logging.Logger
import io.ktor.client.plugins.logging.Logging
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import io.ktor.serialization.kotlinx.json.json
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex

object DrataroRepository {

    private val drataroSecrets = DrataroSecrets()

    private val api = if (BuildKonfig.DEBUG) drataroSecrets.webApiDev else drataroSecrets.webApiProd

    private val lightLoginSecret = drataroSecrets.webLightLoginSecret

    private val client = HttpClient(createClientEngine()) {
        install(ContentNegotiation) {
            json(JsonProvider)
        }
        if (BuildKonfig.DEBUG) {
            install(Logging) {
                logger = Logger.DEFAULT
                level = LogLevel.INFO
            }
        }
    }

    private val emailRegex = Regex("""^[\w+.-]+@([\w-]+\.)+[\w-]{2,4}$""")
    private val phoneRegex = Regex("""^(\+)?\d([-. ]?\(?\d{2}\)?)([-. ]?\d+)+$""")

    private val fallbackLogin = LoginResponse(
        token = if (BuildKonfig.DEBUG) drataroSecrets.fallbackTokenDev else drataroSecrets.fallbackTokenProd,
        subscription = Subscription("MotoJump+", true),
        enabledCommercialOffers = true,
        enabledApps = emptyList()
    )

    private val session = MutableStateFlow(Session())

    private val ensureClientLock = Mutex()

    private var clientToken: String? = if (BuildKonfig.DEBUG) drataroSecrets.fallbackTokenDev else drataroSecrets.fallbackTokenProd

    private val stubLogin = if (BuildKonfig.STUB_LOGIN) {
        StubLogin()
    } else {
        null
    }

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

        clientToken = login.token
        session.update {
            it.copy(
                authenticated = true,
                subscription = login.subscription.name,
                token = login.token,
                enabledCommercialOffers = login.enabledCommercialOffers,
                enabledApps = login.enabledApps
            )
        }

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
                header(HttpHeaders.Origin, site.trimEnd(*charArrayOf()))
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

    private suspend inline fun <reified T> registrationRequest(
        path: String,
        payload: T,
        fallback: String = "Não foi possível concluir o cadastro. Tente novamente."
    ): RegistrationResponse = try {
        client.post("${api}consumer/$path") {
            header(HttpHeaders.Origin, site.trimEnd(*charArrayOf()))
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

}
