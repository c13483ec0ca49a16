package app.superchat.messaging.client

import app.superchat.messaging.domain.MemberRole
import app.superchat.messaging.domain.RoomDetailsDto
import app.superchat.messaging.domain.UpdateRoomMemberRoleRequest
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.put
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
  // Sends a role change for a room member and reads the room details; any other status
  // is raised as a MessagingRemoteException with the server's error code and retry delay.
  suspend fun updateRoomMemberRole(
    roomId: String,
    userId: String,
    role: MemberRole,
  ): RoomDetailsDto {
    val response: HttpResponse =
      client.put(messagingRestUrl(baseUrl, "/chats/${roomId.checkedResourceId()}/members/role")) {
        authenticate(this)
        contentType(ContentType.Application.Json)
        setBody(UpdateRoomMemberRoleRequest(userId = userId, role = role))
      }
    if (response.status.isSuccess()) return response.body()

    // Retry-After is read only as whole seconds, so a date form or non-numeric value gives null.
    // Values are clamped to 1–60 s, so "120" becomes 60_000 ms. An unparsable error body leaves
    // code null instead of hiding the status.
    throw MessagingRemoteException(
      status = response.status,
      code = runCatching { response.body<MessagingErrorResponse>().code }.getOrNull(),
      retryAfterMillis =
        response.headers[HttpHeaders.RetryAfter]
          ?.trim()
          ?.toLongOrNull()
          ?.coerceIn(1L, 60L)
          ?.times(1_000L),
    )
  }
}
