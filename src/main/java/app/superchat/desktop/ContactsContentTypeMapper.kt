/*
 * Maps a list index to its item's content type through the given function.
 */
package app.superchat.desktop

@Suppress("UNCHECKED_CAST")
internal class ContactsContentTypeMapper(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
