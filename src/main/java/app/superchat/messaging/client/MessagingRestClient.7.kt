package app.superchat.messaging.client

import app.superchat.messaging.domain.PhoneRecoveryDto
import app.superchat.messaging.domain.VerifyPhoneRecoveryRequest
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess

internal class MessagingRestClient(
    private val client: HttpClient,
    private val baseUrl: String,
) {
    suspend fun verifyPhoneRecovery(requestId: String, otp: String): PhoneRecoveryDto {
        val response = client.post(
            messagingRestUrl(
                baseUrl,
                "/admin/admission/recoveries/${checkedResourceId(requestId)}/verify",
            ),
        ) {
            authenticate(this)
            contentType(ContentType.Application.Json)
            setBody(VerifyPhoneRecoveryRequest(otp))
        }
        if (response.status.isSuccess()) return response.body()

        // Only the seconds form of Retry-After is read, so an HTTP-date gives no hint. The value
        // is clamped to 1..60 s and converted to ms: "120" becomes 60_000 and "0" becomes 1_000.
        val retryAfterMillis = response.headers["Retry-After"]
            ?.trim()
            ?.toLongOrNull()
            ?.coerceIn(1L, 60L)
            ?.times(1_000L)
        // An unparseable error body leaves serverCode null, so the HTTP status is still thrown.
        val serverCode = runCatching {
            response.body<MessagingErrorResponse>().code
        }.getOrNull()
        throw MessagingRemoteException(
            status = response.status,
            serverCode = serverCode,
            retryAfterMillis = retryAfterMillis,
        )
    }
}
