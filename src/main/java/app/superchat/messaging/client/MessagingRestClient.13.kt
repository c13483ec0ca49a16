package app.superchat.messaging.client

import app.superchat.messaging.domain.RoomListResponse
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.http.isSuccess

class MessagingRestClient(
    private val client: HttpClient,
    private val baseUrl: String,
) {
    suspend fun rooms(query: String? = null): RoomListResponse {
        // A blank query counts as none, so no query parameter is sent.
        val normalizedQuery = query?.trim()?.takeIf(String::isNotEmpty)
        // Queries over 100 characters or with control characters fail before any request is sent.
        require(normalizedQuery == null || (normalizedQuery.length <= 100 && normalizedQuery.none(Char::isISOControl))) { "invalid_messaging_search" }
        val response = client.get(messagingRestUrl(baseUrl, "/chats")) {
            authenticate(this)
            normalizedQuery?.let { parameter("query", it) }
        }
        if (response.status.isSuccess()) {
            return response.body()
        }
        // Retry-After is given in seconds; clamp it to 1..60 and convert to milliseconds
        val retryAfterMs = response.headers["Retry-After"]
            ?.trim()
            ?.toLongOrNull()
            ?.coerceIn(1L, 60L)
            ?.times(1_000L)
        // An unparsable error body leaves the code null, so the HTTP status still gets thrown.
        val code = runCatching { response.body<MessagingErrorResponse>().code }.getOrNull()
        throw MessagingRemoteException(response.status, code, retryAfterMs)
    }

}
