package app.superchat.messaging.client

import app.superchat.messaging.domain.CompleteAttachmentUploadRequest
import app.superchat.messaging.domain.PendingAttachmentDto
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess

class MessagingRestClient(
    private val client: HttpClient,
    private val baseUrl: String,
) {

    suspend fun completeAttachmentUpload(
        roomId: String,
        attachmentId: String,
    ): PendingAttachmentDto {
        val response = client.post(
            messagingRestUrl(
                baseUrl,
                "/chats/${checkedResourceId(roomId)}/attachments/${checkedResourceId(attachmentId)}/complete",
            ),
        ) {
            authenticate(this)
            contentType(ContentType.Application.Json)
            setBody(CompleteAttachmentUploadRequest(attachmentId))
        }
        // Any non-2xx status throws. A Retry-After of "120" becomes 60000 ms, "0" becomes 1000,
        // and a missing or non-numeric value such as an HTTP date gives null.
        if (!response.status.isSuccess()) {
            // Retry-After is given in seconds; clamp it and convert to milliseconds.
            val retryAfterMillis = response.headers["Retry-After"]
                ?.trim()
                ?.toLongOrNull()
                ?.coerceIn(1L, 60L)
                ?.times(1_000L)
            // A missing or mismatched error body leaves the code null, so the status is still
            // thrown.
            val errorCode = runCatching { response.body<MessagingErrorResponse>().code }.getOrNull()
            throw MessagingRemoteException(
                response.status,
                errorCode,
                retryAfterMillis,
            )
        }
        return response.body()
    }

    suspend fun downloadAttachment(
        attachmentId: String,
    ): ByteArray {
        val cleanId = checkedResourceId(attachmentId)
        val response = client.get(
            messagingRestUrl(baseUrl, "/attachments/$cleanId/content"),
        ) {
            authenticate(this)
        }
        return response.body()
    }
}
