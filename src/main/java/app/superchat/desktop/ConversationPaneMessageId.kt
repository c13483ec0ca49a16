/*
 * Stateless singleton function that maps each message to its id string.
 */
package app.superchat.desktop

import app.superchat.messaging.domain.MessageDto

internal object ConversationPaneMessageId : (MessageDto) -> String {
    override fun invoke(receiver: MessageDto): String = receiver.id
}
