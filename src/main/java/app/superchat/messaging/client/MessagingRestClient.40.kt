package app.superchat.messaging.client

import app.superchat.messaging.domain.MessageContractValidation
import app.superchat.messaging.domain.MessageDto
import app.superchat.messaging.domain.SendMessageRequest
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.engine.HttpClientEngine
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.websocket.WebSockets
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import io.ktor.serialization.kotlinx.json.json

class MessagingRestClient(
    private val baseUrl: String,
    private val authProvider: AuthTokenProvider,
    engine: HttpClientEngine,
) {
    private val client = HttpClient(engine) {
        install(ContentNegotiation) { json(jsonPayloads) }
        install(WebSockets)
        // Connecting may take up to 5 seconds; a whole request is capped at 15.
        install(HttpTimeout) {
            requestTimeoutMillis = 15_000
            connectTimeoutMillis = 5_000
            socketTimeoutMillis = 15_000
        }
    }

    suspend fun send(roomId: String, request: SendMessageRequest): MessageDto {
        // Validation runs before the POST, so the request is checked before anything is sent.
        MessageContractValidation.validate(request)
        val response = client.post(
            messagingRestUrl(baseUrl, "/chats/${roomId.checkedResourceId()}/messages"),
        ) { authenticate(); contentType(ContentType.Application.Json); setBody(request) }
        if (response.status.isSuccess()) return response.body()
        // Retry-After is read only as whole seconds and clamped to 1..60, then turned into
        // milliseconds: "120" gives 60000, "0" gives 1000, and a date value fails to parse and
        // gives null.
        val retryAfterMillis = response.headers[HttpHeaders.RetryAfter]
            ?.trim()
            ?.toLongOrNull()
            ?.coerceIn(1L, 60L)
            ?.times(1_000)
        throw MessagingRemoteException(
            response.status,
            runCatching { response.body<MessagingErrorResponse>().code }.getOrNull(),
            retryAfterMillis,
        )
    }

}
