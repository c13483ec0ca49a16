package app.superchat.messaging.client

import app.superchat.messaging.domain.MessagePage
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.http.HttpHeaders
import io.ktor.http.isSuccess

class MessagingRestClient(
    private val client: HttpClient,
    private val baseUrl: String,
) {

    suspend fun messages(roomId: String, cursor: String? = null, limit: Int = 50): MessagePage {
        // Limits outside 1..100 fail here, before any request is made.
        require(limit in 1..100) { "invalid_messaging_page_limit" }
        val response = client.get(messagingRestUrl(baseUrl, "/chats/${checkedResourceId(roomId)}/messages")) {
            authenticate(this)
            // A blank cursor is treated like null, and no cursor parameter is sent.
            cursor?.takeIf { it.isNotBlank() }?.let { parameter("cursor", it) }
            parameter("limit", limit)
        }
        if (!response.status.isSuccess()) {
            // Retry-After is read as seconds, clamped to 1..60 and turned into milliseconds.
            val retryAfterMs = response.headers[HttpHeaders.RetryAfter]
                ?.trim()
                ?.toLongOrNull()
                ?.coerceIn(1L, 60L)
                ?.times(1_000L)
            // A missing or unparsable error body yields a null code, so the exception still
            // carries the status instead of a parse failure.
            val code = runCatching { response.body<MessagingErrorResponse>().code }.getOrNull()
            throw MessagingRemoteException(response.status, code, retryAfterMs)
        }
        return response.body()
    }

}
