package app.superchat.messaging.client

import app.superchat.messaging.domain.DirectoryPage
import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.call.body
import io.ktor.http.isSuccess
import kotlin.ranges.coerceIn

class MessagingRestClient(
    private val client: HttpClient,
    private val baseUrl: String,
) {
    /**
     * Searches the messaging directory. A blank [query] is left out of the request; a non-blank
     * one must be at most 100 chars without control characters, and [limit] must be in 1..100.
     * A non-success response throws [MessagingRemoteException] with the error code, if readable,
     * and the Retry-After delay in milliseconds.
     */
    suspend fun directory(query: String? = null, limit: Int = 50): DirectoryPage {
        // Length and control-character checks apply after trimming, and whitespace-only input
        // counts as blank.
        val trimmed = query?.trim()?.takeIf { it.isNotEmpty() }
        require(trimmed == null || (trimmed.length <= 100 && trimmed.all { !it.isISOControl() })) {
            "invalid_messaging_directory_search"
        }
        require(limit in 1..100) { "invalid_messaging_directory_limit" }
        val response = client.get(messagingRestUrl(baseUrl, "/directory")) {
            authenticate(this)
            trimmed?.let { parameter("query", it) }
            parameter("limit", limit)
        }
        if (response.status.isSuccess()) {
            return response.body<DirectoryPage>()
        }
        // Retry-After seconds are clamped to 1..60 and turned into milliseconds.
        val retryAfter = response.headers["Retry-After"]?.trim()?.toLongOrNull()?.coerceIn(1, 60)?.times(1000)
        // A missing or unreadable error body must not hide the HTTP status, so parsing failures
        // leave the code null.
        val code = runCatching { response.body<MessagingErrorResponse>().code }.getOrNull()
        throw MessagingRemoteException(response.status, code, retryAfter)
    }

}
