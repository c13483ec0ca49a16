/*
 * Key function that ignores its item and always returns null.
 */
package app.superchat.desktop

@Suppress("UNCHECKED_CAST")
internal object ChatListNullKey : (Any?) -> Void? {
    override fun invoke(item: Any?): Void? = null
}
