package app.superchat.messaging.client

import app.superchat.messaging.domain.TenantUserPage
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.url
import io.ktor.http.HttpHeaders
import io.ktor.http.isSuccess

class MessagingRestClient internal constructor(
    private val client: HttpClient,
    private val baseUrl: String,
) {
    suspend fun tenantUsers(limit: Int = 100): TenantUserPage {
        // Limits outside 1..200 fail before any request is sent.
        require(limit in 1..200) { "invalid_tenant_user_limit" }
        val response = client.get {
            url(messagingRestUrl(baseUrl, "/admin/tenant/users"))
            authenticate()
            parameter("limit", limit)
        }
        if (response.status.isSuccess()) return response.body()

        // Retry-After seconds, clamped to 1..60, as milliseconds
        val retryAfterMillis = response.headers[HttpHeaders.RetryAfter]
            ?.trim()
            ?.toLongOrNull()
            ?.coerceIn(1, 60)
            ?.times(1_000)

        // A missing or unreadable error body leaves the code null, so the HTTP status is still
        // reported.
        val code = runCatching {
            response.body<MessagingErrorResponse>().code
        }.getOrNull()
        // Every non-success status throws here. A date-form or absent Retry-After gives null, and
        // "120" gives 60000.
        throw MessagingRemoteException(
            status = response.status,
            messagingErrorCode = code,
            retryAfterMillis = retryAfterMillis,
        )
    }

}
