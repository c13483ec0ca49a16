/*
 * Serializable request that carries only the kind of privacy request to create.
 */
package app.superchat.messaging.domain

import kotlinx.serialization.Serializable

@Serializable
data class CreatePrivacyRequest(
    val type: PrivacyRequestType,
)
