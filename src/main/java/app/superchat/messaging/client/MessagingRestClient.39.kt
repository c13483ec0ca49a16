package app.superchat.messaging.client

import app.superchat.messaging.domain.MessageSearchPage
import app.superchat.messaging.domain.MessageSearchRequest
import app.superchat.messaging.domain.MessageSearchValidation
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import io.ktor.http.isSuccess

public class MessagingRestClient(
    private val client: HttpClient,
    private val baseUrl: String,
) {
    /** Searches standard messages by the normalized query. */
    public suspend fun searchStandardMessages(
        query: String,
        limit: Int = 50,
    ): MessageSearchPage {
        val normalizedQuery = MessageSearchValidation.normalize(query)
        // The query is normalized before the limit is checked.
        require(limit in 1..100) { "messaging_search_limit_invalid" }
        val response = client.post(messagingRestUrl(baseUrl, "/search/messages")) {
            authenticate()
            contentType(ContentType.Application.Json)
            setBody(MessageSearchRequest(query = normalizedQuery, limit = limit))
        }
        if (!response.status.isSuccess()) {
            // Only a whole-second Retry-After is read, so an HTTP-date value gives null. Seconds
            // are clamped to 1..60, then converted to milliseconds, so "120" becomes 60000.
            val retryAfterMillis = response.headers[HttpHeaders.RetryAfter]
                ?.trim()
                ?.toLongOrNull()
                ?.coerceIn(minimumValue = 1L, maximumValue = 60L)
                ?.times(1_000)
            // A body that fails to parse as an error leaves the code null and still throws with
            // the status.
            throw MessagingRemoteException(
                status = response.status,
                code = runCatching { response.body<MessagingErrorResponse>().code }.getOrNull(),
                retryAfterMillis = retryAfterMillis,
            )
        }
        return response.body()
    }
}
