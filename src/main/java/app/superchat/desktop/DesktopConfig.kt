/*
 * Holds the endpoints and client id the desktop client uses, and builds call page addresses from
 * them. fromSystem() resolves each setting when it is called. callUrl trims trailing slashes from
 * the base so the path has a single "/", and it appends the media as a lowercase name such as
 * audio.
 */
package app.superchat.desktop

import app.superchat.messaging.domain.CallMedia
import java.net.URI
import java.net.URLEncoder

data class DesktopConfig(
    val apiBaseUrl: String,
    val oidcIssuer: String,
    val oidcClientId: String,
    val callBaseUrl: String,
) {
    /**
     * The call page for one invitation: <callBaseUrl>/call/<roomId>?invitation=<id>&media=<audio|video>.
     */
    fun callUrl(roomId: String, invitationId: String, media: CallMedia): URI = URI.create(
        "${callBaseUrl.trimEnd('/')}/call/${roomId.urlEncoded()}" +
            "?invitation=${invitationId.urlEncoded()}&media=${media.name.lowercase()}",
    )

    /**
     * URLEncoder form-encodes a space as "+", so it is turned into %20, which is valid in both
     * path and query: "a b" becomes "a%20b". A literal "+" was already encoded as "%2B" and is
     * untouched, and a "/" in an id becomes "%2F", which keeps the room one path segment.
     */
    private fun String.urlEncoded(): String = URLEncoder.encode(this, Charsets.UTF_8).replace("+", "%20")

    companion object {
        /**
         * Each setting comes from its system property, else its environment variable, else the
         * loopback default.
         */
        fun fromSystem(): DesktopConfig {
            // Each lookup runs on every fromSystem() call, and the system property wins over the
            // environment variable.
            fun setting(property: String, variable: String, default: String): String =
                System.getProperty(property) ?: System.getenv(variable) ?: default
            return DesktopConfig(
                apiBaseUrl = setting("superchat.apiBaseUrl", "SUPERCHAT_API_BASE_URL", "http://127.0.0.1:8480"),
                oidcIssuer = setting("superchat.oidcIssuer", "SUPERCHAT_OIDC_ISSUER", "http://127.0.0.1:8481"),
                oidcClientId = setting("superchat.oidcClientId", "SUPERCHAT_OIDC_CLIENT_ID", "superchat-desktop"),
                callBaseUrl = setting("superchat.callBaseUrl", "SUPERCHAT_CALL_BASE_URL", "http://127.0.0.1:8482"),
            )
        }
    }
}
