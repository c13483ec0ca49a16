package app.superchat.messaging.client

import app.superchat.messaging.domain.ActivateEncryptionRequest
import app.superchat.messaging.domain.RoomDto
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess

class MessagingRestClient(
    private val client: HttpClient,
    private val baseUrl: String,
) {

    /**
     * Returns the room body on a 2xx status; any other status throws MessagingRemoteException.
     */
    suspend fun activateEncryption(
        roomId: String,
        request: ActivateEncryptionRequest,
    ): RoomDto {
        val response = client.post(
            messagingRestUrl(
                baseUrl = baseUrl,
                path = "/chats/${roomId.checkedResourceId()}/security/e2ee/activate",
            ),
        ) {
            authenticate(this)
            contentType(ContentType.Application.Json)
            setBody(request)
        }
        if (response.status.isSuccess()) return response.body()
        // Retry-After is given in seconds; it is clamped to 1..60 and passed on in milliseconds.
        val retryAfterMs = response.headers["Retry-After"]?.trim()?.toLongOrNull()?.coerceIn(1, 60)?.times(1_000)
        // The error body is parsed best-effort, so a body that can't be read as
        // MessagingErrorResponse gives a null code rather than an exception of its own.
        throw MessagingRemoteException(
            statusCode = response.status,
            code = runCatching { response.body<MessagingErrorResponse>().code }.getOrNull(),
            retryAfterMs = retryAfterMs,
        )
    }
}
