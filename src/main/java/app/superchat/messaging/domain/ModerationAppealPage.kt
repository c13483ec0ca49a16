/*
 * Serializable wrapper that carries one page of moderation appeals as a list.
 */
package app.superchat.messaging.domain

import kotlinx.serialization.Serializable

@Serializable
data class ModerationAppealPage(val appeals: List<ModerationAppealDto>)
