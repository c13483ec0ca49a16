package app.superchat.messaging.client

import app.superchat.messaging.domain.AttachmentUploadDto
import app.superchat.messaging.domain.CreateAttachmentUploadRequest
import io.ktor.client.HttpClient
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess

public class MessagingRestClient(
    private val client: HttpClient,
    private val baseUrl: String
) {
    public suspend fun createAttachmentUpload(
        roomId: String,
        request: CreateAttachmentUploadRequest
    ): AttachmentUploadDto = client.post(
        urlString = messagingRestUrl(
            baseUrl,
            "/chats/${checkedResourceId(roomId)}/attachments"
        )
    ) {
        authenticate()
        contentType(ContentType.Application.Json)
        setBody(request)
    }.messagingBody()

    // Sends the bytes to the grant's upload URL with the headers the grant requires.
    public suspend fun uploadAttachment(grant: AttachmentUploadDto, bytes: ByteArray) {
        // Empty bytes fail with IllegalArgumentException before any request is sent.
        require(bytes.isNotEmpty()) { "attachment_bytes_empty" }
        // The grant's URL is used as given, not built from baseUrl, and authenticate() is not
        // called, so only the grant's headers go out.
        val response = client.put(grant.uploadUrl) {
            for ((name, value) in grant.requiredHeaders) header(name, value)
            setBody(bytes)
        }
        // Any non-2xx status throws with that status rather than returning normally.
        if (!response.status.isSuccess()) {
            throw MessagingRemoteException(
                response.status,
                "attachment_upload_failed"
            )
        }
    }
}
