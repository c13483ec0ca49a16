package app.superchat.messaging.client

import app.superchat.messaging.domain.CreateAdmissionInviteRequest
import app.superchat.messaging.domain.CreatedAdmissionInviteDto
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpStatement
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlin.ranges.coerceIn

class MessagingRestClient(
    private val client: HttpClient,
    private val baseUrl: String
) {
    suspend fun createAdmissionInvite(
        request: CreateAdmissionInviteRequest
    ): CreatedAdmissionInviteDto {
        val response = HttpStatement(
            HttpRequestBuilder().apply {
                method = HttpMethod.Post
                url(messagingRestUrl(baseUrl, "/admin/admission/invites"))
                authenticate(this)
                contentType(ContentType.Application.Json)
                setBody(request)
            },
            client
        ).execute()
        // Only 2xx responses are decoded as the invite DTO.
        if (response.status.isSuccess()) return response.body()
        // Retry-After is given in seconds; clamp to 1..60 s and convert to milliseconds
        val retryAfterMs = response.headers[HttpHeaders.RetryAfter]?.trim()?.toLongOrNull()
            ?.coerceIn(1, 60)?.times(1_000)
        // An empty or non-JSON error body yields a null code instead of throwing, so the status
        // still reaches the caller.
        val errorCode = runCatching { response.body<MessagingErrorResponse>().code }.getOrNull()
        // retryAfterMs is null when the header is absent or not a whole number, such as the
        // HTTP-date form; for example, "120" becomes 60000.
        throw MessagingRemoteException(response.status, errorCode, retryAfterMs)
    }
}
