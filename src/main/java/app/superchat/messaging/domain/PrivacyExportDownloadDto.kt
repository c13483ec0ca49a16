/*
 * Serializable download description: a URL, its expiry in epoch seconds, a byte size and a SHA-256
 * string.
 */
package app.superchat.messaging.domain

import kotlinx.serialization.Serializable

@Serializable
data class PrivacyExportDownloadDto(
    val url: String,
    val expiresAtEpochSeconds: Long,
    val sha256Base64Url: String,
    val sizeBytes: Long,
)
