/*
 * Turns a per-item key function into an index lookup: index i returns key(items[i]).
 */
package app.superchat.desktop

internal class ConversationPaneItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
