/*
 * Property reference object for RoomDto.id whose get casts the receiver to RoomDto and returns its
 * id.
 */
package app.superchat.desktop

import app.superchat.messaging.domain.RoomDto
import kotlin.jvm.internal.PropertyReference1Impl

@Suppress("UNCHECKED_CAST")
internal object RoomIdGetter : PropertyReference1Impl(
    RoomDto::class.java,
    "id",
    "getId()Ljava/lang/String;",
    0,
) {
    override fun get(receiver: Any?) = (receiver as RoomDto).id
}
