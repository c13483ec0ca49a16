/*
 * Two serializable member roles; MemberDto defaults its role to Member.
 */
package app.superchat.messaging.domain

import kotlinx.serialization.Serializable

@Serializable
enum class MemberRole {
    Owner,
    Member,
}
