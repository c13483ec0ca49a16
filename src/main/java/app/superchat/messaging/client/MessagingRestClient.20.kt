package app.superchat.messaging.client

import app.superchat.messaging.domain.CallInvitationDto
import app.superchat.messaging.domain.CallMedia
import app.superchat.messaging.domain.StartCallRequest
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlin.ranges.coerceIn

class MessagingRestClient(
    private val client: HttpClient,
    private val baseUrl: String,
) {
    suspend fun startCall(roomId: String, media: CallMedia): CallInvitationDto {
        val response: HttpResponse =
            client.post {
                url(messagingRestUrl(baseUrl, "/chats/${checkedResourceId(roomId)}/calls"))
                authenticate()
                contentType(ContentType.Application.Json)
                setBody(StartCallRequest(media))
            }

        // Only 2xx responses are decoded as an invitation; every other status throws.
        if (response.status.isSuccess()) {
            return response.body<CallInvitationDto>()
        }
        // Retry-After is given in seconds; clamp it and convert to milliseconds.
        val retryAfter =
            response.headers["Retry-After"]
                ?.trim()
                ?.toLongOrNull()
                ?.coerceIn(1L, 60L)
                ?.let { it * 1000L }
        // An error body that is missing or cannot be parsed leaves errorCode null, so the
        // exception still carries the status.
        val errorCode = runCatching { response.body<MessagingErrorResponse>().code }.getOrNull()
        // retryAfter is null when the header is missing or not a whole number of seconds, for
        // example an HTTP date; "90" becomes 60000 and "0" becomes 1000.
        throw MessagingRemoteException(response.status, errorCode, retryAfter)
    }
}
