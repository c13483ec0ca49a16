package app.superchat.messaging.client

import app.superchat.messaging.domain.RoomDetailsDto
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.url
import io.ktor.http.isSuccess

/**
 * REST request/response client for the Superchat messaging boundary.
 */
internal class MessagingRestClient(
    private val client: HttpClient,
    private val baseUrl: String,
) {
    suspend fun roomDetails(roomId: String): RoomDetailsDto {
        val response = client.get {
            url(messagingRestUrl(baseUrl, "/chats/${checkedResourceId(roomId)}"))
            authenticate()
        }
        // Only 2xx responses are decoded as room details; any other status throws below.
        if (response.status.isSuccess()) return response.body()
        // Retry-After is read in seconds, clamped to 1..60 and turned into milliseconds.
        val retryAfterMillis = response.headers["Retry-After"]
            ?.trim()
            ?.toLongOrNull()
            ?.coerceIn(1L, 60L)
            ?.times(1000L)
        // The error code is null when the body does not decode as MessagingErrorResponse; the
        // retry delay is null when Retry-After is missing or not whole seconds.
        throw MessagingRemoteException(
            response.status,
            runCatching { response.body<MessagingErrorResponse>().code }.getOrNull(),
            retryAfterMillis,
        )
    }

}
