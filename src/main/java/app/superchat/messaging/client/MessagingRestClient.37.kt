package app.superchat.messaging.client

import app.superchat.messaging.domain.AbortEncryptionPreparationRequest
import app.superchat.messaging.domain.RoomDto
import io.ktor.client.HttpClient
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType

/**
 * Each call builds its URL from baseUrl via messagingRestUrl and decodes the response through
 * messagingBody.
 */
public class MessagingRestClient(
    private val client: HttpClient,
    private val baseUrl: String,
) {

    /**
     * Aborts the end-to-end encryption preparation of the given room and returns the room
     * as reported by the server.
     */
    public suspend fun abortEncryptionPreparation(roomId: String, request: AbortEncryptionPreparationRequest): RoomDto =
        client.post(messagingRestUrl(baseUrl, "/chats/${roomId.checkedResourceId()}/security/e2ee/abort")) {
            authenticate()
            // Marks the body as JSON so the client's content negotiation can serialize the request
            // object.
            contentType(ContentType.Application.Json)
            setBody(request)
        }.messagingBody<RoomDto>()
}
