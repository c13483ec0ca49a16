/*
 * One page of MLS control messages, serialized under a messages field.
 */
package app.superchat.messaging

import kotlinx.serialization.Serializable

@Serializable
data class MlsControlInboxPage(val messages: List<MlsControlMessageDto>)
