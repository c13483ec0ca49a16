package app.superchat.messaging.client

import app.superchat.messaging.domain.PushEndpointDto
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.delete
import io.ktor.http.isSuccess

internal class MessagingRestClient(
    private val client: HttpClient,
    private val baseUrl: String,
) {
    // Disables the push endpoint of a device. A failed response becomes a MessagingRemoteException
    // carrying the status, the server's error code if readable, and the Retry-After delay in milliseconds.
    suspend fun disablePushEndpoint(deviceId: String): PushEndpointDto {
        val response = client.delete(messagingRestUrl(baseUrl, "/push/endpoints/${checkedResourceId(deviceId)}")) {
            authenticate()
        }
        if (response.status.isSuccess()) return response.body()
        // Only the delta-seconds form parses; an HTTP-date or blank header gives null. Values
        // clamp to 1–60 s, so "0" gives 1_000 ms and "120" gives 60_000 ms.
        val retryAfter = response.headers["Retry-After"]
            ?.trim()
            ?.toLongOrNull()
            ?.coerceIn(1L, 60L)
            ?.times(1_000L)
        // An unreadable error body yields a null code rather than an exception that would hide the
        // status.
        val errorCode = runCatching { response.body<MessagingErrorResponse>().code }.getOrNull()
        throw MessagingRemoteException(response.status, errorCode, retryAfter)
    }

}
