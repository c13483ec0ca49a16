/*
 * Stateless singleton function that returns null for every item, ignoring its argument.
 */
package app.superchat.desktop

internal object ConversationPaneNoKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
