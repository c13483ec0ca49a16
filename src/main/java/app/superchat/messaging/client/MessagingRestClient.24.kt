package app.superchat.messaging.client

import app.superchat.messaging.domain.AddRoomMemberRequest
import app.superchat.messaging.domain.RoomDetailsDto
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import io.ktor.http.isSuccess

internal class MessagingRestClient(
  private val client: HttpClient,
  private val baseUrl: String,
) {

  suspend fun addRoomMember(
    roomId: String,
    userId: String,
  ): RoomDetailsDto {
    val response = client.post(messagingRestUrl(baseUrl, "/chats/${checkedResourceId(roomId)}/members")) {
      authenticate()
      contentType(ContentType.Application.Json)
      setBody(AddRoomMemberRequest(userId = userId))
    }
    // Any non-2xx status throws. Retry-After "120" becomes 60_000 ms, "0" becomes 1_000, and an
    // HTTP-date value gives null.
    if (!response.status.isSuccess()) {
      // Retry-After is in seconds; clamp it and convert to milliseconds.
      val retryAfterMs = response.headers[HttpHeaders.RetryAfter]
        ?.trim()
        ?.toLongOrNull()
        ?.coerceIn(1L, 60L)
        ?.times(1_000L)
      // An error body that doesn't parse as MessagingErrorResponse leaves code null, so the status
      // still gets thrown.
      val code = runCatching { response.body<MessagingErrorResponse>().code }.getOrNull()
      throw MessagingRemoteException(response.status, code, retryAfterMs)
    }
    return response.body()
  }

}
