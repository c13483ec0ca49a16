package app.superchat.messaging.client

import app.superchat.messaging.MlsControlInboxPage
import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.parameter

public class MessagingRestClient(
    private val client: HttpClient,
    private val baseUrl: String,
) {
    public suspend fun mlsControlInbox(
        roomId: String,
        deviceId: String,
        afterSequence: Long = 0,
        limit: Int = 100,
    ): MlsControlInboxPage {
        // Negative cursors throw here, so the server never receives one.
        require(afterSequence >= 0) { "mls_after_sequence_invalid" }
        // Page size must be 1 to 200 inclusive; any other value throws IllegalArgumentException
        // before a request is sent.
        require(limit in 1..200) { "mls_control_page_limit_invalid" }
        return client.get(messagingRestUrl(baseUrl, "/chats/${checkedResourceId(roomId)}/security/e2ee/control")) {
            authenticate()
            parameter("deviceId", checkedResourceId(deviceId))
            parameter("afterSequence", afterSequence)
            parameter("limit", limit)
        }.messagingBody<MlsControlInboxPage>()
    }

}
