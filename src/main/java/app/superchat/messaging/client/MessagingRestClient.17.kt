package app.superchat.messaging.client

import app.superchat.messaging.domain.CreateSafetyReportRequest
import app.superchat.messaging.domain.SafetyReportDto
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess

private const val MESSAGING_RETRY_AFTER_HEADER = "Retry-After"

class MessagingRestClient(
    private val client: HttpClient,
    private val baseUrl: String,
) {

    // Posts a safety report and returns the parsed result on success; otherwise throws a
    // remote error carrying the server's error code and any Retry-After delay (1..60 s, in ms).
    suspend fun createSafetyReport(request: CreateSafetyReportRequest): SafetyReportDto {
        val response = client.post(messagingRestUrl(baseUrl, "/safety/reports")) {
            authenticate()
            contentType(ContentType.Application.Json)
            setBody(request)
        }
        if (response.status.isSuccess()) return response.body()
        // Only the whole-seconds form is read, so an HTTP-date or missing header gives null.
        // Values clamp to 1..60 s before conversion: "0" becomes 1000 ms and "300" becomes 60000
        // ms.
        val retryAfterMs = response.headers[MESSAGING_RETRY_AFTER_HEADER]
            ?.trim()
            ?.toLongOrNull()
            ?.coerceIn(1L..60L)
            ?.times(1_000)
        throw MessagingRemoteException(
            response.status,
            response.safeErrorCode(),
            retryAfterMs,
        )
    }

}

/**
 * An error body that fails to parse yields a null code rather than replacing the remote exception.
 */
private suspend fun HttpResponse.safeErrorCode(): String? =
    runCatching { body<MessagingErrorResponse>().code }.getOrNull()
