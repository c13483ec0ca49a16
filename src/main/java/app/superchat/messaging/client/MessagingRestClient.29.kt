package app.superchat.messaging.client

import app.superchat.messaging.DeviceRegistryEntryDto
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.delete
import io.ktor.http.isSuccess

class MessagingRestClient(
    private val client: HttpClient,
    private val baseUrl: String,
) {
    suspend fun revokeDevice(deviceId: String): DeviceRegistryEntryDto {
        val response = client.delete(messagingRestUrl(baseUrl, "/devices/${checkedResourceId(deviceId)}")) {
            authenticate()
        }
        // Any 2xx status is decoded as the revoked entry; every other status throws.
        if (response.status.isSuccess()) return response.body()
        // Retry-After is given in seconds; clamp to 1..60 and convert to milliseconds
        val retryAfter = response.headers["Retry-After"]?.trim()?.toLongOrNull()?.coerceIn(1, 60)?.times(1_000)
        // An error body that fails to parse yields a null code, so the status and Retry-After are
        // still reported.
        val errorCode = runCatching { response.body<MessagingErrorResponse>().code }.getOrNull()
        throw MessagingRemoteException(response.status, errorCode, retryAfter)
    }
}
