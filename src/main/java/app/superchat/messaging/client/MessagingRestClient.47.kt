package app.superchat.messaging.client

import app.superchat.messaging.domain.MarkDeliveredRequest
import app.superchat.messaging.domain.StatusResponse
import io.ktor.client.HttpClient
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType

class MessagingRestClient(
    private val client: HttpClient,
    private val baseUrl: String,
) {
    /**
     * Marks a message as delivered in a chat room. A non-success reply is turned into a
     * [MessagingRemoteException].
     */
    suspend fun markDelivered(roomId: String, messageId: String): StatusResponse =
        client.put(messagingRestUrl(baseUrl, "/chats/${checkedResourceId(roomId)}/delivered")) {
            authenticate()
            // The JSON content type tells Ktor to serialize the request body as JSON.
            contentType(ContentType.Application.Json)
            // messageId travels in the JSON body rather than the URL, so only roomId is passed
            // through checkedResourceId.
            setBody(MarkDeliveredRequest(messageId))
        }.messagingBody<StatusResponse>()

}
