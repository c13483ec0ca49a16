package app.superchat.messaging.client

import app.superchat.messaging.DeviceRegistryResponse
import app.superchat.messaging.domain.RoomDetailsDto
import io.ktor.client.HttpClient
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.url
import io.ktor.client.statement.HttpStatement
import io.ktor.http.HttpMethod

class MessagingRestClient(
  private val client: HttpClient,
  private val baseUrl: String,
) {

  suspend fun leaveRoom(
    roomId: String,
  ): RoomDetailsDto {
    val call =
      HttpStatement(
        HttpRequestBuilder().apply {
          method = HttpMethod.Post
          // The room id becomes a path segment, so it goes through checkedResourceId instead of
          // being inserted raw.
          url(messagingRestUrl(baseUrl, "/chats/${checkedResourceId(roomId)}/leave"))
          authenticate()
        },
        client,
      )
    return call.execute().messagingBody<RoomDetailsDto>()
  }

  suspend fun devices(): DeviceRegistryResponse {
    val call =
      HttpStatement(
        HttpRequestBuilder().apply {
          url(messagingRestUrl(baseUrl, "/devices"))
          authenticate()
          // Order inside apply does not matter; nothing is sent until execute() reads the finished
          // builder.
          method = HttpMethod.Get
        },
        client,
      )
    return call.execute().messagingBody<DeviceRegistryResponse>()
  }
}
