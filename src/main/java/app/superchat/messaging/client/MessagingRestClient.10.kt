package app.superchat.messaging.client

import app.superchat.messaging.domain.PushEndpointDto
import app.superchat.messaging.domain.RegisterPushEndpointRequest
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import io.ktor.http.isSuccess

public class MessagingRestClient(
    private val client: HttpClient,
    private val baseUrl: String,
) {
    public suspend fun registerPushEndpoint(request: RegisterPushEndpointRequest): PushEndpointDto =
        client.put(messagingRestUrl(baseUrl, "/push/endpoints/${checkedResourceId(request.deviceId)}")) {
            authenticate()
            contentType(ContentType.Application.Json)
            setBody(request)
        }.messagingBody()

    /**
     * Reified so body() decodes into the caller's type; non-2xx responses throw instead.
     */
    private suspend inline fun <reified T> HttpResponse.messagingBody(): T =
        if (status.isSuccess()) {
            body()
        } else {
            // Retry-After seconds, clamped to 1..60, converted to milliseconds
            val retryAfterMs = headers[HttpHeaders.RetryAfter]
                ?.trim()
                ?.toLongOrNull()
                ?.coerceIn(1L, 60L)
                ?.times(1_000L)
            // A missing or unreadable error body must not hide the HTTP status, so decode failures
            // leave errorCode null.
            val errorCode = runCatching { body<MessagingErrorResponse>().code }.getOrNull()
            // Retry-After "120" gives 60000 ms and "0" gives 1000 ms; a date value or no header
            // gives null.
            throw MessagingRemoteException(
                status,
                errorCode,
                retryAfterMs,
            )
        }

}
