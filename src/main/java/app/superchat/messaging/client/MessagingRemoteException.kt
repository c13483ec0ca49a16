/*
 * Exception carrying an HTTP status, an optional error code and retry delay, with a message built
 * from the numeric status.
 */
package app.superchat.messaging.client

import io.ktor.http.HttpStatusCode

class MessagingRemoteException(
    val status: HttpStatusCode,
    val code: String? = null,
    val retryAfterMillis: Long? = null,
) : IllegalStateException("Messaging API failed with HTTP ${status.value}") {
    /**
     * True for status 500 or above, 408 or 429; for example, 404 gives false.
     */
    val retryable: Boolean
        get() = status.value >= 500 ||
            status == HttpStatusCode.RequestTimeout ||
            status == HttpStatusCode.TooManyRequests
}
