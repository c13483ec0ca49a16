package app.superchat.messaging.client

import app.superchat.messaging.MlsControlMessageDto
import app.superchat.messaging.PublishMlsControlMessageRequest
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess

class MessagingRestClient(
    private val client: HttpClient,
    private val baseUrl: String,
) {

    suspend fun publishMlsControl(
        roomId: String,
        request: PublishMlsControlMessageRequest,
    ): List<MlsControlMessageDto> {
        val response = client.post(
            messagingRestUrl(
                baseUrl,
                "/chats/${checkedResourceId(roomId)}/security/e2ee/control",
            ),
        ) {
            authenticate()
            contentType(ContentType.Application.Json)
            setBody(request.requireValid())
        }
        // Only 2xx statuses decode the body as a list; every other status ends in
        // MessagingRemoteException.
        if (response.status.isSuccess()) {
            return response.body<List<MlsControlMessageDto>>()
        }
        // Retry-After in seconds, clamped to 1..60 and converted to milliseconds
        val retryAfter = response.headers["Retry-After"]
            ?.trim()
            ?.toLongOrNull()
            ?.coerceIn(1, 60)
            ?.times(1_000L)
        // A missing or unparseable error body leaves the code null, so the exception still carries
        // the HTTP status and any retry delay.
        val errorCode = runCatching { response.body<MessagingErrorResponse>().code }.getOrNull()
        throw MessagingRemoteException(response.status, errorCode, retryAfter)
    }

}
