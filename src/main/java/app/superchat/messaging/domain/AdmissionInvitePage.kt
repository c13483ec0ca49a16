/*
 * A page of admission invites, serialized under an invites field.
 */
package app.superchat.messaging.domain

import kotlinx.serialization.Serializable

@Serializable
data class AdmissionInvitePage(val invites: List<AdmissionInviteDto>)
