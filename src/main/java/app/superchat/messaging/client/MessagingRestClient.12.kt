package app.superchat.messaging.client

import app.superchat.messaging.domain.PushEventDto
import app.superchat.messaging.domain.WebSocketTicketResponse
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.http.isSuccess

class MessagingRestClient(
    private val client: HttpClient,
    private val baseUrl: String,
    private val sessionProvider: () -> MessagingAuthSession,
) {

    suspend fun resolvePushEvent(eventId: String): PushEventDto {
        // The event id goes through checkedResourceId before it is placed in the path.
        val response = client.get(messagingRestUrl(baseUrl, "/push/events/${checkedResourceId(eventId)}")) {
            authenticate()
        }
        if (response.status.isSuccess()) {
            return response.body<PushEventDto>()
        } else {
            // A Retry-After of "120" becomes 60000 ms.
            throw MessagingRemoteException(
                status = response.status,
                code = runCatching {
                    // An error body that doesn't parse as MessagingErrorResponse gives a null
                    // code, so the HTTP status still reaches the caller.
                    response.body<MessagingErrorResponse>().code
                }.getOrNull(),
                // Retry-After seconds, clamped to 1..60, converted to milliseconds
                retryAfterMs = response.headers["Retry-After"]
                    ?.trim()
                    ?.toLongOrNull()
                    ?.coerceIn(1, 60)
                    ?.times(1_000),
            )
        }
    }

    /**
     * The session provider runs on every call, so each ticket request uses the current session.
     */
    suspend fun webSocketTicket(): WebSocketTicketResponse = requestWebSocketTicket(client, baseUrl, sessionProvider())

}
