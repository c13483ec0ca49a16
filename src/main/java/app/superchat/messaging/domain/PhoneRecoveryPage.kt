/*
 * Serializable wrapper carrying a list of phone recovery requests as one page.
 */
package app.superchat.messaging.domain

import kotlinx.serialization.Serializable

@Serializable
data class PhoneRecoveryPage(
    val requests: List<PhoneRecoveryDto>,
)
