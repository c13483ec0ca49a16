package app.superchat.desktop

import kotlinx.serialization.Serializable

/**
 * The tokens of one OIDC sign-in, as the vault stores them. A session without a refresh token
 * cannot be refreshed once it expires.
 */
@Serializable
data class DesktopOidcSession(
    val accessToken: String,
    val refreshToken: String? = null,
    val idToken: String? = null,
    val expiresAtEpochSeconds: Long,
    val displayName: String,
)
