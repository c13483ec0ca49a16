package app.superchat.messaging.client

import app.superchat.messaging.domain.CallAction
import app.superchat.messaging.domain.CallResponseDto
import app.superchat.messaging.domain.RespondCallRequest
import io.ktor.client.HttpClient
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType

/**
 * The HttpClient defaults to one built by config.transport from the same config, and a caller may
 * pass its own instead.
 */
internal class MessagingRestClient(
    private val tokenAuth: MessagingTokenAuth,
    private val config: SuperChatMessagingConfig,
    private val client: HttpClient = config.transport.createHttpClient(config),
) {
    private val baseUrl: String = config.baseUrl

    /** Sends [action] as the answer to a call invitation in a room and returns the parsed response. */
    suspend fun respondToCall(
        roomId: String,
        invitationId: String,
        action: CallAction,
    ): CallResponseDto {
        // Both ids pass through checkedResourceId before they are placed into the request path.
        val response = client.post(
            messagingRestUrl(
                baseUrl,
                "/chats/${roomId.checkedResourceId()}/calls/${invitationId.checkedResourceId()}/responses",
            ),
        ) {
            authenticate()
            // Declares the body as JSON, since setBody receives the RespondCallRequest object
            // rather than encoded text.
            contentType(ContentType.Application.Json)
            setBody(RespondCallRequest(action))
        }
        return response.messagingBody<CallResponseDto>()
    }
}
