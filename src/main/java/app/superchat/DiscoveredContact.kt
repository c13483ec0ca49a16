/*
 * Immutable value pairing a user ID with its account-side and locally stored display names.
 */
package app.superchat

data class DiscoveredContact(
    val userId: String,
    val accountDisplayName: String,
    val localDisplayName: String,
)
