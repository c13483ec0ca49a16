package app.superchat.messaging.client

import app.superchat.messaging.domain.RoomDetailsDto
import app.superchat.messaging.domain.UpdateRoomRequest
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess

class MessagingRestClient(
    private val client: HttpClient,
    private val baseUrl: String,
) {
    suspend fun updateRoom(
        roomId: String,
        title: String,
    ): RoomDetailsDto {
        val response = client.put(messagingRestUrl(baseUrl, "/chats/${checkedResourceId(roomId)}")) {
            authenticate()
            contentType(ContentType.Application.Json)
            setBody(UpdateRoomRequest(title))
        }
        // Only a 2xx response is decoded as RoomDetailsDto.
        return if (response.status.isSuccess()) {
            response.body()
        } else {
            // Any non-2xx status throws. The code is null when the error body doesn't parse. A
            // date-form Retry-After gives null, "0" becomes 1000 ms and "300" becomes 60000 ms.
            throw MessagingRemoteException(
                response.status,
                runCatching { response.body<MessagingErrorResponse>().code }.getOrNull(),
                // Retry-After in seconds, clamped to 1..60 and converted to milliseconds
                response.headers["Retry-After"]?.trim()?.toLongOrNull()?.coerceIn(1, 60)?.times(1_000),
            )
        }
    }
}
