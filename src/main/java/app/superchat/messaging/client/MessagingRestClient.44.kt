package app.superchat.messaging.client

import app.superchat.messaging.domain.EditMessageRequest
import app.superchat.messaging.domain.MessageDto
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess

public class MessagingRestClient(
    private val client: HttpClient,
    private val baseUrl: String,
) {

    /** Edits [messageId] in [roomId]. */
    public suspend fun editMessage(
        roomId: String,
        messageId: String,
        text: String,
    ): MessageDto {
        val response = client.put(
            messagingRestUrl(
                baseUrl,
                "/chats/${checkedResourceId(roomId)}/messages/${checkedResourceId(messageId)}",
            ),
        ) {
            authenticate(this)
            contentType(ContentType.Application.Json)
            setBody(EditMessageRequest(text))
        }
        if (response.status.isSuccess()) {
            return response.body<MessageDto>()
        }
        // Retry-After is given in seconds; clamp to 1..60 s and convert to milliseconds.
        val retryAfter = response.headers["Retry-After"]
            ?.trim()
            ?.toLongOrNull()
            ?.let { it.coerceIn(1L, 60L) * 1000L }
        // A missing or unparseable error body gives a null code instead of replacing the HTTP
        // failure with a parse error.
        val errorCode = runCatching { response.body<MessagingErrorResponse>().code }.getOrNull()
        // Every non-success status ends here; retryAfter is null when the header is absent or not
        // a whole number, and "Retry-After: 120" becomes 60000.
        throw MessagingRemoteException(response.status, errorCode, retryAfter)
    }
}
