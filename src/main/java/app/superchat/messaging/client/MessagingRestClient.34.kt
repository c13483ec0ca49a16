package app.superchat.messaging.client

import app.superchat.messaging.AcknowledgeMlsControlRequest
import app.superchat.messaging.MlsControlAcknowledgementDto
import io.ktor.client.HttpClient
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType

actual class MessagingRestClient actual constructor(
    private val baseUrl: String,
    private val client: HttpClient,
    private val accessTokenProvider: suspend () -> String,
) {

    /**
     * The room id goes through checkedResourceId before being placed in the request path.
     */
    actual suspend fun acknowledgeMlsControl(
        roomId: String,
        request: AcknowledgeMlsControlRequest,
    ): MlsControlAcknowledgementDto = client.post(messagingRestUrl(baseUrl, "/chats/${checkedResourceId(roomId)}/security/e2ee/control/ack")) {
        authenticate()
        // Ktor content negotiation chooses the body serializer from this content type.
        contentType(ContentType.Application.Json)
        setBody(request.requireValid())
    }.messagingBody()

}
