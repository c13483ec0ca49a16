/*
 * Turns a per-item content-type function into an index lookup: index i returns
 * contentType(items[i]).
 */
package app.superchat.desktop

internal class ConversationPaneItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
