/*
 * Turns a per-item key function into a key lookup by index over items.
 */
package app.superchat.desktop

@Suppress("UNCHECKED_CAST")
internal class ChatListKeyMapper(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
