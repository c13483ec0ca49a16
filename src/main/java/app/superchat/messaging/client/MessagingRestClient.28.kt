package app.superchat.messaging.client

import app.superchat.messaging.DevicePublicBundleDto
import app.superchat.messaging.DeviceRegistryEntryDto
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import io.ktor.http.isSuccess

public class MessagingRestClient(
    private val client: HttpClient,
    private val baseUrl: String,
) {
    /**
     * PUT /devices/{deviceId}: returns the registered entry, or throws MessagingRemoteException
     * with the server's error code and any retry delay.
     */
    public suspend fun publishDevice(bundle: DevicePublicBundleDto): DeviceRegistryEntryDto {
        val response = client.put(messagingRestUrl(baseUrl, "/devices/${bundle.deviceId.checkedResourceId()}")) {
            authenticate()
            contentType(ContentType.Application.Json)
            setBody(bundle)
        }
        if (response.status.isSuccess()) {
            return response.body<DeviceRegistryEntryDto>()
        }
        // Retry-After in seconds, clamped to 1..60 and converted to milliseconds.
        val retryAfterMillis =
            response.headers[HttpHeaders.RetryAfter]
                ?.trim()
                ?.toLongOrNull()
                ?.coerceIn(1L, 60L)
                ?.times(1000L)
        // An error body that is empty or not a MessagingErrorResponse yields a null code, so the
        // exception still reports the HTTP status instead of a decoding failure.
        val code = runCatching { response.body<MessagingErrorResponse>().code }.getOrNull()
        // retryAfterMillis is null when Retry-After is absent or not whole seconds, such as the
        // HTTP-date form; "120" becomes 60000.
        throw MessagingRemoteException(response.status, code, retryAfterMillis)
    }
}
