/*
 * Property reference object for DirectoryUserDto.userId; get casts the receiver, so any other type
 * throws ClassCastException.
 */
package app.superchat.desktop

import app.superchat.messaging.domain.DirectoryUserDto
import kotlin.jvm.internal.PropertyReference1Impl

@Suppress("UNCHECKED_CAST")
internal object UserIdGetter : PropertyReference1Impl(
    DirectoryUserDto::class.java,
    "userId",
    "getUserId()Ljava/lang/String;",
    0,
) {
    override fun get(receiver: Any?) = (receiver as DirectoryUserDto).userId
}
