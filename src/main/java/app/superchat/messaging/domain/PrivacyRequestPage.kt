/*
 * Wraps a list of privacy requests as one serializable page payload.
 */
package app.superchat.messaging.domain

import kotlinx.serialization.Serializable

@Serializable
data class PrivacyRequestPage(val requests: List<PrivacyRequestDto>)
