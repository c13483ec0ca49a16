package app.superchat.messaging.client

import app.superchat.messaging.domain.MessageDto
import io.ktor.client.HttpClient
import io.ktor.client.request.delete

class MessagingRestClient internal constructor(
    private val client: HttpClient,
    private val baseUrl: String
) {
    /**
     * Both ids pass through checkedResourceId before being placed in the path; the response body
     * is decoded into the returned MessageDto.
     */
    suspend fun deleteMessage(roomId: String, messageId: String): MessageDto =
        client.delete(
            messagingRestUrl(
                baseUrl,
                "/chats/${checkedResourceId(roomId)}/messages/${checkedResourceId(messageId)}"
            )
        ) {
            authenticate(this)
        }.messagingBody<MessageDto>()
}
