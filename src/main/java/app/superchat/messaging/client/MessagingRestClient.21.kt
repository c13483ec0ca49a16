package app.superchat.messaging.client

import app.superchat.messaging.domain.CallJoinTicketDto
import io.ktor.client.HttpClient
import io.ktor.client.request.post

internal class MessagingRestClient(
    httpClient: HttpClient,
    baseUrl: String,
    private val tokenProvider: MessagingTokenProvider
) {
    private val client = httpClient
    /**
     * Whitespace and trailing slashes are stripped so each path's leading "/" never doubles, e.g.
     * "base/ " becomes "base".
     */
    private val baseUrl = baseUrl.trim().trimEnd('/')

    suspend fun callJoinTicket(roomId: String, invitationId: String): CallJoinTicketDto =
        client.post(
            messagingRestUrl(
                baseUrl,
                "/chats/${checkedResourceId(roomId)}/calls/${checkedResourceId(invitationId)}/join-ticket"
            )
        ) {
            authenticate()
        }.messagingBody()
}
