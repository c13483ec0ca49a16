package app.superchat.messaging.client

import app.superchat.messaging.ClaimKeyPackagesRequest
import app.superchat.messaging.ClaimedKeyPackagesResponse
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlin.time.Duration.Companion.seconds

public class MessagingRestClient(
    private val client: HttpClient,
    private val baseUrl: String,
) {
    /**
     * Returns the claimed key packages or throws MessagingRemoteException.
     */
    public suspend fun claimRoomKeyPackages(
        roomId: String,
        requesterDeviceId: String,
        claimId: String,
    ): ClaimedKeyPackagesResponse {
        // Room, device and claim ids all go through checkedResourceId before entering the path or
        // JSON body.
        val response = client.post(messagingRestUrl(baseUrl, "/chats/${checkedResourceId(roomId)}/key-packages/claim")) {
            authenticate()
            contentType(ContentType.Application.Json)
            setBody(ClaimKeyPackagesRequest(
                requesterDeviceId = checkedResourceId(requesterDeviceId),
                claimId = checkedResourceId(claimId),
            ))
        }
        // A non-2xx status always throws; an error body that fails to parse leaves errorCode null
        // rather than replacing the status error.
        if (response.status.isSuccess()) return response.body()
        // Retry-After is read as whole seconds, clamped to 1..60 and passed on in milliseconds.
        throw MessagingRemoteException(
            status = response.status,
            errorCode = runCatching { response.body<MessagingErrorResponse>().code }.getOrNull(),
            retryAfterMs = response.headers["Retry-After"]?.trim()?.toLongOrNull()?.coerceIn(1, 60)?.seconds?.inWholeMilliseconds,
        )
    }

}
