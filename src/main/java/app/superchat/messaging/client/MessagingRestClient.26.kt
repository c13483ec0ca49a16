package app.superchat.messaging.client

import app.superchat.messaging.domain.AddRoomMemberRequest
import app.superchat.messaging.domain.RoomDetailsDto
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
    suspend fun removeRoomMember(roomId: String, userId: String): RoomDetailsDto {
        // Only roomId goes into the path, after checkedResourceId; userId travels in the JSON
        // body.
        val response = client.post(messagingRestUrl(baseUrl, "/chats/${checkedResourceId(roomId)}/members/remove")) {
            authenticate()
            contentType(ContentType.Application.Json)
            // Removal sends the same request body type as adding a member.
            setBody(AddRoomMemberRequest(userId))
        }
        if (response.status.isSuccess()) return response.body()
        // Retry-After in seconds, clamped to 1..60 and converted to milliseconds
        val retryAfterMillis = response.headers[HttpHeaders.RetryAfter]
            ?.trim()
            ?.toLongOrNull()
            ?.coerceIn(1L, 60L)
            ?.times(1_000)
        // A missing or unparseable error body leaves the code null, so the HTTP status still
        // reaches the caller.
        val code = runCatching { response.body<MessagingErrorResponse>().code }.getOrNull()
        throw MessagingRemoteException(response.status, code, retryAfterMillis)
    }
}
