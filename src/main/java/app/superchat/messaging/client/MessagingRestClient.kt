package app.superchat.messaging.client

import app.superchat.messaging.MessagingSessionDto
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.http.isSuccess

class MessagingRestClient(
    private val client: HttpClient,
    private val baseUrl: String,
    private val sessionProvider: () -> MessagingAuthSession?,
) {
    /**
     * Never returns null on failure: callers must catch MessagingRemoteException, which may carry
     * a retry delay.
     */
    suspend fun session(): MessagingSessionDto {
        val response = client.get(messagingRestUrl(baseUrl, "/session")) {
            authenticate()
        }
        // Only a 2xx status is decoded as MessagingSessionDto; every other status throws
        // MessagingRemoteException below.
        if (response.status.isSuccess()) return response.body()

        // The error code is best-effort: a body that fails to decode yields no code.
        // Retry-After is read in seconds, clamped to 1..60 and turned into milliseconds.
        throw MessagingRemoteException(
            statusCode = response.status,
            code = runCatching { response.body<MessagingErrorResponse>().code }.getOrNull(),
            retryAfterMillis = response.headers["Retry-After"]
                ?.trim()
                ?.toLongOrNull()
                ?.coerceIn(1L, 60L)
                ?.times(1000L),
        )
    }

}
