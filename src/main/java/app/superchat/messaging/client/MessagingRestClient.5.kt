package app.superchat.messaging.client

import app.superchat.messaging.domain.CreatePhoneRecoveryRequest
import app.superchat.messaging.domain.PhoneRecoveryDto
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import io.ktor.http.isSuccess

class MessagingRestClient(
    private val client: HttpClient,
    private val baseUrl: String,
) {
    // Posts a recovery request, reads the reply, and turns an error reply
    // into a MessagingRemoteException.
    suspend fun createPhoneRecovery(request: CreatePhoneRecoveryRequest): PhoneRecoveryDto {
        val response = client.post(messagingRestUrl(baseUrl, "/admin/admission/recoveries")) {
            authenticate()
            contentType(ContentType.Application.Json)
            setBody(request)
        }
        if (response.status.isSuccess()) {
            return response.body<PhoneRecoveryDto>()
        }
        // Only a numeric seconds value is read; an HTTP-date or junk gives null. Seconds clamp to
        // 1..60, so "0" becomes 1000 ms and "300" becomes 60000 ms.
        val retryAfterMs = response.headers[HttpHeaders.RetryAfter]
            ?.trim()
            ?.toLongOrNull()
            ?.coerceIn(1, 60)
            ?.let { it * 1000L }
        // An unreadable or differently shaped error body leaves code null, so the status is still
        // thrown.
        val code = runCatching { response.body<MessagingErrorResponse>().code }.getOrNull()
        throw MessagingRemoteException(response.status, code, retryAfterMs)
    }

}
