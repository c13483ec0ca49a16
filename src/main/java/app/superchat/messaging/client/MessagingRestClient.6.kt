package app.superchat.messaging.client

import app.superchat.messaging.domain.PhoneRecoveryPage
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.parameter
import io.ktor.client.request.prepareGet
import io.ktor.http.HttpHeaders
import io.ktor.http.isSuccess

class MessagingRestClient(
    private val client: HttpClient,
    private val baseUrl: String,
) {
    // Lists phone recoveries; a non-success response becomes a MessagingRemoteException.
    suspend fun phoneRecoveries(limit: Int = 50): PhoneRecoveryPage {
        // Out-of-range limits fail here, before any request.
        require(limit in 1..200) { "invalid_phone_recovery_limit" }
        val response = client.prepareGet(messagingRestUrl(baseUrl, "/admin/admission/recoveries")) {
            authenticate()
            parameter("limit", limit)
        }.execute()
        if (response.status.isSuccess()) return response.body()
        // Retry-After in seconds, clamped to 1..60 and converted to milliseconds.
        val retryAfterMillis = response.headers[HttpHeaders.RetryAfter]
            ?.trim()
            ?.toLongOrNull()
            ?.coerceIn(1L, 60L)
            ?.times(1_000L)
        // A missing or unparseable error body leaves the code null instead of replacing the status
        // failure.
        val code = runCatching { response.body<MessagingErrorResponse>().code }.getOrNull()
        // Retry-After null when absent or not whole seconds, such as a date; "120" becomes 60000.
        throw MessagingRemoteException(response.status, code, retryAfterMillis)
    }

}
