/*
 * Immutable value holding a session token, user id, display name and trusted flag.
 */
package app.superchat.messaging.client

data class MessagingAuthSession(
    val token: String,
    val userId: String,
    val displayName: String,
    val trusted: Boolean,
)
