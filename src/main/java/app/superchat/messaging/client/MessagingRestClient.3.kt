package app.superchat.messaging.client

import app.superchat.messaging.domain.AdmissionInvitePage
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.parameter
import io.ktor.client.request.request
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.isSuccess

class MessagingRestClient(
    private val client: HttpClient,
    private val baseUrl: String,
) {

    // Lists admission invites. Returns the decoded page on success; otherwise raises a remote error
    // carrying the service error code (if readable) and the Retry-After delay in milliseconds.
    suspend fun admissionInvites(limit: Int = 50): AdmissionInvitePage {
        // Out-of-range limits fail with IllegalArgumentException before any request is sent.
        require(limit in 1..200) { "invalid_admission_invite_limit" }
        val response = client.request(messagingRestUrl(baseUrl, "/admin/admission/invites")) {
            authenticate()
            parameter("limit", limit)
            method = HttpMethod.Get
        }
        if (response.status.isSuccess()) {
            return response.body()
        }
        // An unreadable error body leaves serviceCode null instead of replacing this exception. A
        // Retry-After sent as an HTTP date is not a number and gives null; "0" becomes 1000, "120"
        // becomes 60000.
        throw MessagingRemoteException(
            status = response.status,
            serviceCode = runCatching { response.body<MessagingErrorResponse>().code }.getOrNull(),
            // Retry-After seconds, clamped to 1..60, converted to milliseconds
            retryAfterMillis = response.headers[HttpHeaders.RetryAfter]
                ?.trim()
                ?.toLongOrNull()
                ?.coerceIn(1L, 60L)
                ?.times(1_000L),
        )
    }
}
