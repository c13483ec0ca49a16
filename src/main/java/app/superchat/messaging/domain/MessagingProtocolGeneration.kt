/*
 * Names the protocol generation that a negotiated connection uses.
 */
package app.superchat.messaging.domain

enum class MessagingProtocolGeneration {
    SUPERCHAT_V1,
    LEGACY_PERCH_V1,
}
