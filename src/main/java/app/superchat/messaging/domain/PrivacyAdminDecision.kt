/*
 * Serializable set of admin decisions; each constant is written and read by its snake_case
 * SerialName, not its Kotlin constant name.
 */
package app.superchat.messaging.domain

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class PrivacyAdminDecision {
    @SerialName("start_processing") StartProcessing,
    @SerialName("mark_ready") MarkReady,
    @SerialName("complete") Complete,
    @SerialName("block_legal_hold") BlockLegalHold,
    @SerialName("release_legal_hold") ReleaseLegalHold,
}
