package app.superchat.messaging.client

import app.superchat.messaging.domain.AdmissionInviteDto
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.post
import io.ktor.client.statement.HttpResponse
import io.ktor.http.HttpHeaders
import io.ktor.http.isSuccess

class MessagingRestClient(
    private val baseUrl: String,
    private val client: HttpClient,
) {
    /**
     * Returns the invite only on a 2xx response.
     */
    suspend fun revokeAdmissionInvite(
        invitationId: String,
    ): AdmissionInviteDto {
        val response =
            client.post(
                messagingRestUrl(baseUrl, "/admin/admission/invites/${checkedResourceId(invitationId)}/revoke"),
            ) {
                authenticate()
            }
        return if (response.status.isSuccess()) {
            response.body<AdmissionInviteDto>()
        } else {
            // A missing header, or a Retry-After given as an HTTP date instead of whole seconds,
            // yields null; "90" is clamped to 60000.
            val retryAfterMillis = response.retryAfterMillis()
            // An unreadable error body leaves the error code unset.
            val errorCode = runCatching { response.body<MessagingErrorResponse>().code }.getOrNull()
            // Every non-2xx status ends here, carrying the status plus an error code and delay
            // that may each be null.
            throw MessagingRemoteException(
                response.status,
                errorCode,
                retryAfterMillis,
            )
        }
    }
}

// Retry-After in seconds, clamped to 1..60, returned in milliseconds.
private fun HttpResponse.retryAfterMillis(): Long? =
    headers[HttpHeaders.RetryAfter]
        ?.trim()
        ?.toLongOrNull()
        ?.coerceIn(1L, 60L)
        ?.times(1_000)
