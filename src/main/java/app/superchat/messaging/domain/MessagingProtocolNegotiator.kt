/*
 * Picks a subprotocol from the client's offered list and returns a prebuilt
 * NegotiatedMessagingProtocol with the generation, name and ticket prefix, or null when no
 * accepted name is offered.
 */
package app.superchat.messaging.domain

object MessagingProtocolNegotiator {
    // Superchat is preferred; the legacy Perch protocol is only accepted
    // when the caller explicitly allows it.
    fun select(
        offeredProtocols: List<String>,
        allowLegacyPerch: Boolean,
    ): NegotiatedMessagingProtocol? = when {
        // Offer order is ignored, so the current protocol wins whenever it is present, even if it
        // is listed after the legacy one.
        SuperchatWebSocketProtocol in offeredProtocols -> Superchat
        allowLegacyPerch && LegacyPerchWebSocketProtocol in offeredProtocols -> LegacyPerch
        else -> null
    }

    private val Superchat = NegotiatedMessagingProtocol(
        MessagingProtocolGeneration.SUPERCHAT_V1,
        SuperchatWebSocketProtocol,
        SuperchatTicketProtocolPrefix,
    )
    private val LegacyPerch = NegotiatedMessagingProtocol(
        MessagingProtocolGeneration.LEGACY_PERCH_V1,
        LegacyPerchWebSocketProtocol,
        LegacyPerchTicketProtocolPrefix,
    )
}
