package app.superchat.messaging.client

import app.superchat.messaging.domain.BlockedUserDto
import app.superchat.messaging.domain.BlockedUsersResponse
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.put
import io.ktor.client.statement.HttpResponse
import io.ktor.http.HttpHeaders
import io.ktor.http.isSuccess

internal class MessagingRestClient(
    private val client: HttpClient,
    private val baseUrl: String
) {
    /**
     * Throws MessagingRemoteException on any non-2xx status.
     */
    suspend fun blockedUsers(): BlockedUsersResponse {
        val response = client.get(
            messagingRestUrl(baseUrl, "/safety/blocks")
        ) {
            authenticate()
        }
        // Status is checked before body() so an error payload is never decoded as the success
        // type. An error body that fails to parse still throws, just with a null remote code.
        if (!response.status.isSuccess()) throw response.toMessagingRemoteException()
        return response.body()
    }

    suspend fun blockUser(userId: String): BlockedUserDto {
        // userId passes through checkedResourceId before it is placed in the URL path.
        val response = client.put(
            messagingRestUrl(baseUrl, "/safety/blocks/${checkedResourceId(userId)}")
        ) {
            authenticate()
        }
        if (!response.status.isSuccess()) throw response.toMessagingRemoteException()
        return response.body()
    }

    // Retry-After is read in seconds, clamped to 1..60 and converted to milliseconds.
    private suspend fun HttpResponse.toMessagingRemoteException(): MessagingRemoteException = MessagingRemoteException(
        status = status,
        remoteCode = runCatching { body<MessagingErrorResponse>().code }.getOrNull(),
        retryAfterMs = headers[HttpHeaders.RetryAfter]
            ?.trim()
            ?.toLongOrNull()
            ?.coerceIn(1L, 60L)
            ?.times(1_000L)
    )
}
