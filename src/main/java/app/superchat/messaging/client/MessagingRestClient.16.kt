package app.superchat.messaging.client

import app.superchat.messaging.domain.StatusResponse
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.delete
import io.ktor.client.statement.HttpResponse
import io.ktor.http.HttpHeaders
import io.ktor.http.isSuccess

class MessagingRestClient(
    private val client: HttpClient,
    private val baseUrl: String,
) {
    suspend fun unblockUser(userId: String): StatusResponse =
        client.delete(messagingRestUrl(baseUrl, "/safety/blocks/${checkedResourceId(userId)}")) {
            authenticate()
        }.messagingBody()

    // Reads the body on success; otherwise throws with the server's error code and Retry-After delay in ms.
    private suspend inline fun <reified T> HttpResponse.messagingBody(): T {
        if (status.isSuccess()) return body()
        // Only the delta-seconds form parses; an HTTP-date gives null. Clamped to 1–60 s, so "120"
        // becomes 60000 ms and "0" becomes 1000 ms.
        val retryAfterMs = headers[HttpHeaders.RetryAfter]?.trim()?.toLongOrNull()?.coerceIn(1L, 60L)?.times(1_000L)
        // An unreadable error body leaves the code null instead of hiding the status failure.
        val errorCode = runCatching { body<MessagingErrorResponse>().code }.getOrNull()
        throw MessagingRemoteException(status, errorCode, retryAfterMs)
    }
}
