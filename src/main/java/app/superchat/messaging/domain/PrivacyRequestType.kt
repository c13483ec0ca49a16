/*
 * Names the two privacy request kinds, serialized as snake_case strings such as data_export.
 */
package app.superchat.messaging.domain

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class PrivacyRequestType {
    @SerialName("data_export") DataExport,
    @SerialName("account_deletion") AccountDeletion,
}
