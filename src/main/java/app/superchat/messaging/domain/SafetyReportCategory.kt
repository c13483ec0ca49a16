package app.superchat.messaging.domain

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The six predefined report categories, serialized by their snake_case names.
 */
@Serializable
enum class SafetyReportCategory {
    /**
     * Renaming a constant leaves the JSON unchanged, but editing a SerialName string changes the
     * wire value.
     */
    @SerialName("spam") Spam,
    @SerialName("harassment") Harassment,
    @SerialName("sexual_exploitation") SexualExploitation,
    @SerialName("drugs") Drugs,
    @SerialName("terrorism") Terrorism,
    @SerialName("other") Other,
}
