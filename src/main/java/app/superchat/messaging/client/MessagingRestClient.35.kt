package app.superchat.messaging.client

import app.superchat.messaging.domain.ConfirmEncryptionReadyRequest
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

    suspend fun confirmEncryptionReady(
        roomId: String,
        request: ConfirmEncryptionReadyRequest,
    ): RoomDto {
        val response = client.post(
            messagingRestUrl(baseUrl, "/chats/${roomId.checkedResourceId()}/security/e2ee/ready"),
        ) {
            authenticate()
            contentType(ContentType.Application.Json)
            setBody(request)
        }
        // Only a 2xx status is decoded as a room; any other status throws below and never returns
        // a value.
        if (response.status.isSuccess()) {
            return response.body()
        }
        // Retry-After is taken in seconds, clamped to 1..60 and converted to milliseconds.
        val retryAfter = response.headers["Retry-After"]?.trim()?.toLongOrNull()?.coerceIn(1L, 60L)?.times(1000L)
        // An unreadable error body leaves the error code null.
        val errorCode = runCatching { response.body<MessagingErrorResponse>().code }.getOrNull()
        // A Retry-After sent as an HTTP date rather than seconds fails to parse, so the delay is
        // null and the exception still carries the status.
        throw MessagingRemoteException(response.status, errorCode, retryAfter)
    }

}
