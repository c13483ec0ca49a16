package app.superchat.messaging.client

import app.superchat.messaging.domain.RoomDto
import app.superchat.messaging.domain.UpdatePreferencesRequest
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlin.ranges.coerceIn

class MessagingRestClient(
    private val client: HttpClient,
    private val baseUrl: String,
    private val sessionProvider: () -> MessagingAuthSession,
) {
    suspend fun updatePreferences(roomId: String, muted: Boolean): RoomDto {
        val response = client.put(messagingRestUrl(baseUrl, "/chats/${checkedResourceId(roomId)}/preferences")) {
            authenticate()
            contentType(ContentType.Application.Json)
            setBody(UpdatePreferencesRequest(muted))
        }
        if (response.status.isSuccess()) return response.body()

        // Retry-After is read as seconds, clamped to 1..60 and converted to milliseconds.
        val retryAfterMs = response.headers["Retry-After"]
            ?.trim()
            ?.toLongOrNull()
            ?.coerceIn(1L, 60L)
            ?.times(1000L)
        // The error code is optional: a body that cannot be read as MessagingErrorResponse yields
        // null rather than replacing the status error.
        val code = try {
            response.body<MessagingErrorResponse>().code
        } catch (_: Throwable) {
            null
        }
        // Thrown for every non-2xx status. A Retry-After of "120" becomes 60000; a missing or
        // non-integer value leaves retryAfterMs null.
        throw MessagingRemoteException(response.status, code, retryAfterMs)
    }

    private fun HttpRequestBuilder.authenticate() {
        // The session is fetched on each request, so the current token is always sent.
        header("Authorization", messagingBearerHeader(sessionProvider()))
    }
}
