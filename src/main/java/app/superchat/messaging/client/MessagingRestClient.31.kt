package app.superchat.messaging.client

import app.superchat.messaging.domain.PrepareEncryptionRequest
import app.superchat.messaging.domain.RoomDto
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import io.ktor.http.isSuccess

class MessagingRestClient(
    private val client: HttpClient,
    private val baseUrl: String
) {
    // Posts the encryption setup for a room and returns the updated room; on a non-success status
    // throws a remote error carrying the server's error code and the Retry-After delay in milliseconds.
    suspend fun prepareEncryption(
        roomId: String,
        request: PrepareEncryptionRequest
    ): RoomDto {
        return client
            .post(messagingRestUrl(baseUrl, "/chats/${roomId.checkedResourceId()}/security/e2ee/prepare")) {
                authenticate(this)
                contentType(ContentType.Application.Json)
                setBody(request)
            }
            .let { response ->
                if (response.status.isSuccess()) {
                    response.body<RoomDto>()
                } else {
                    // Only the integer-seconds form of Retry-After is read; a date value or junk
                    // gives null. The delay is clamped to 1 to 60 seconds, so "0" becomes 1000 ms
                    // and "120" becomes 60000 ms.
                    val retryAfterMillis = response.headers[HttpHeaders.RetryAfter]
                        ?.trim()
                        ?.toLongOrNull()
                        ?.coerceIn(1L, 60L)
                        ?.times(1000L)
                    // If the error body is not parseable, the code is null and the status is still
                    // thrown.
                    val code = runCatching { response.body<MessagingErrorResponse>().code }
                        .getOrNull()
                    throw MessagingRemoteException(response.status, code, retryAfterMillis)
                }
            }
    }

}
