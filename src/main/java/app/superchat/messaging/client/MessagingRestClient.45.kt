package app.superchat.messaging.client

import app.superchat.messaging.domain.MessageDto
import app.superchat.messaging.domain.ToggleReactionRequest
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess

class MessagingRestClient(
    private val client: HttpClient,
    private val baseUrl: String,
) {
    /** PUT reaction: sends [emoji] with the [reacted] state for a message and returns the updated message. */
    suspend fun toggleReaction(
        roomId: String,
        messageId: String,
        emoji: String,
        reacted: Boolean = true,
    ): MessageDto =
        client.put(
            messagingRestUrl(baseUrl, "/chats/${checkedResourceId(roomId)}/messages/${checkedResourceId(messageId)}/reaction"),
        ) {
            authenticate(this)
            contentType(ContentType.Application.Json)
            setBody(ToggleReactionRequest(emoji = emoji, reacted = reacted))
            method = HttpMethod.Put
        }.let { response ->
            if (response.status.isSuccess()) {
                // Deserialized as MessageDto, inferred from the function's return type.
                response.body()
            } else {
                // Retry-After in seconds, clamped to 1..60 and converted to milliseconds
                val retryAfter = response.headers[HttpHeaders.RetryAfter]
                    ?.trim()
                    ?.toLongOrNull()
                    ?.coerceIn(1L, 60L)
                    ?.times(1_000L)
                // A missing or unparseable error body only leaves code null, so the status and
                // retry hint still reach the caller.
                val errorCode = runCatching {
                    response.body<MessagingErrorResponse>().code
                }.getOrNull()
                // Retry-After "120" becomes 60_000 and "0" becomes 1_000; an HTTP-date value fails
                // toLongOrNull, so retryAfterMillis stays null.
                throw MessagingRemoteException(
                    status = response.status,
                    code = errorCode,
                    retryAfterMillis = retryAfter,
                )
            }
        }
}
