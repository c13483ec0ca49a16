package app.superchat.messaging.client

import app.superchat.messaging.domain.PhoneRecoveryDto
import io.ktor.client.HttpClient
import io.ktor.client.request.post

/**
 * Admin calls that complete or cancel a phone recovery; each posts without a body and reads back a
 * PhoneRecoveryDto.
 */
class MessagingRestClient(
    private val client: HttpClient,
    private val baseUrl: String,
) {
    suspend fun completePhoneRecovery(requestId: String): PhoneRecoveryDto =
        client.post(messagingRestUrl(baseUrl, "/admin/admission/recoveries/${requestId.checkedResourceId()}/complete")) {
            authenticate(this)
        }.messagingBody<PhoneRecoveryDto>()

    suspend fun cancelPhoneRecovery(requestId: String): PhoneRecoveryDto =
        client.post(messagingRestUrl(baseUrl, "/admin/admission/recoveries/${requestId.checkedResourceId()}/cancel")) {
            authenticate(this)
        }.messagingBody<PhoneRecoveryDto>()

}
