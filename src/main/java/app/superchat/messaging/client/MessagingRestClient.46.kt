package app.superchat.messaging.client

import app.superchat.messaging.domain.MarkReadRequest
import app.superchat.messaging.domain.StatusResponse
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess

class MessagingRestClient(
    private val client: HttpClient,
    private val baseUrl: String,
) {
    /**
     * Marks `messageId` as read in `roomId` and returns the server's status reply.
     */
    suspend fun markRead(roomId: String, messageId: String): StatusResponse {
        // Only roomId goes into the path, after checkedResourceId; messageId travels in the JSON
        // body.
        val response: HttpResponse = client.put(
            messagingRestUrl(
                baseUrl,
                "/chats/${checkedResourceId(roomId)}/read",
            ),
        ) {
            authenticate(this)
            contentType(ContentType.Application.Json)
            setBody(MarkReadRequest(messageId = messageId))
        }
        return if (response.status.isSuccess()) {
            response.body()
        } else {
            // Retry-After is read in seconds, clamped to 1..60 and turned into milliseconds.
            val retryAfterMs = response.headers["Retry-After"]
                ?.trim()
                ?.toLongOrNull()
                ?.let { it.coerceIn(1L, 60L) * 1000L }
            // A body that fails to parse as MessagingErrorResponse gives a null code, so the HTTP
            // status is still reported.
            val errorCode = runCatching { response.body<MessagingErrorResponse>().code }.getOrNull()
            // retryAfterMs is null when the header is absent or not a whole number; "120" becomes
            // 60000, "0" becomes 1000.
            throw MessagingRemoteException(response.status, errorCode, retryAfterMs)
        }
    }
}
