/*
 * Serializable edit payload: replacement text plus an optional content envelope that defaults to
 * null.
 */
package app.superchat.messaging.domain

import app.superchat.messaging.MessageContentEnvelopeDto
import kotlinx.serialization.Serializable

@Serializable
data class EditMessageRequest(val text: String, val contentEnvelope: MessageContentEnvelopeDto? = null)
