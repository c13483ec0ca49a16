package app.superchat.messaging.client

import app.superchat.messaging.domain.CreateRoomRequest
import app.superchat.messaging.domain.RoomDto
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlin.ranges.coerceIn

class MessagingRestClient(
    private val client: HttpClient,
    private val baseUrl: String,
) {

    suspend fun createRoom(request: CreateRoomRequest): RoomDto {
        val response = client.post(messagingRestUrl(baseUrl, "/chats")) {
            authenticate()
            contentType(ContentType.Application.Json)
            setBody(request)
        }
        // Any non-2xx status throws. Retry-After "120" becomes 60000 ms, "0" becomes 1000 ms, and
        // a date or missing header gives null.
        if (response.status.isSuccess()) {
            return response.body()
        } else {
            // Retry-After in seconds, clamped to 1..60 and converted to milliseconds
            val retryAfterMs = response.headers[HttpHeaders.RetryAfter]
                ?.trim()
                ?.toLongOrNull()
                ?.coerceIn(1L, 60L)
                ?.times(1_000L)
            // An error body that is absent or not a MessagingErrorResponse leaves errorCode null,
            // so the status still gets thrown.
            val errorCode = runCatching {
                response.body<MessagingErrorResponse>().code
            }.getOrNull()
            throw MessagingRemoteException(
                statusCode = response.status,
                errorCode = errorCode,
                retryAfterMs = retryAfterMs,
            )
        }
    }

}
