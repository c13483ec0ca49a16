/*
 * Shared drawing pieces for both windows: window sizes, label colours, avatars, the room-list row
 * and the message bubble. The composables only render what they are given and report clicks and
 * preview requests through callbacks. Formatting helpers turn message timestamps, delivery states
 * and byte counts into Russian labels, and they fall back to the raw text where parsing fails.
 */
package app.superchat.desktop

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.superchat.messaging.domain.AttachmentDto
import app.superchat.messaging.domain.DeliveryState
import app.superchat.messaging.domain.MemberDto
import app.superchat.messaging.domain.MessageDto
import app.superchat.messaging.domain.RoomDto
import app.superchat.messaging.domain.RoomKind
import java.awt.Dimension
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * AuthWindowPixels repeats AuthWindowSize as an AWT Dimension, so change both together.
 * MessengerMinimumSize is a separate, smaller AWT bound below the 1100 by 720 default.
 */
internal val AuthWindowSize = DpSize(420.dp, 520.dp)
internal val AuthWindowPixels = Dimension(420, 520)
internal val MessengerWindowSize = DpSize(1100.dp, 720.dp)
internal val MessengerMinimumSize = Dimension(760, 520)

/** Colour of secondary labels: times, delivery marks, hints. */
internal val Meta = Color(0xFF5B6B82)
/**
 * Grey used for the empty-chat hint, the typing line, the empty search result and attachment
 * sizes.
 */
internal val muted = Color(0xFF80868F)

/** A thumbnail the controller holds, decoded once for drawing. */
internal class DesktopAttachmentPreview(val image: ImageBitmap) {
    companion object {
        /**
         * Returns null instead of throwing when Skia cannot decode the bytes or the conversion
         * fails, so callers drop that entry and show the file card.
         */
        fun decode(bytes: ByteArray): DesktopAttachmentPreview? =
            runCatching { DesktopAttachmentPreview(org.jetbrains.skia.Image.makeFromEncoded(bytes).toComposeImageBitmap()) }.getOrNull()
    }
}

/**
 * The modulus is one more than the list size, so index 2 falls outside the list and getOrNull
 * yields null. A hash of 7 gives 7 mod 3 = 1, the second photo. A hash of -4 gives floorMod 2, so
 * initials are shown. floorMod keeps negative hashes in range.
 */
private val AvatarPhotos = listOf("slavic-woman-odessa.jpg", "slavic-man-moscow.jpg")

/** Some users get one of the bundled photos, picked by their id; the rest show initials. */
internal fun avatarPhotoResource(userId: String?): String? =
    userId?.let { AvatarPhotos.getOrNull(Math.floorMod(it.hashCode(), AvatarPhotos.size + 1)) }

/**
 * Takes the first letter of up to two non-blank words, so "anna maria petrova" gives "AM" and
 * repeated spaces are skipped. An empty or blank name gives "?".
 */
internal fun initials(name: String): String =
    name.split(' ').filter { it.isNotBlank() }.take(2).joinToString("") { it.take(1).uppercase() }.ifEmpty { "?" }

@Composable
internal fun Avatar(
    text: String,
    size: Dp,
    background: Color = MaterialTheme.colorScheme.primaryContainer,
    photoResource: String? = null,
) {
    Box(Modifier.size(size).clip(CircleShape).background(background), contentAlignment = Alignment.Center) {
        if (photoResource != null) {
            Image(painterResource(photoResource), null, Modifier.size(size), contentScale = ContentScale.Crop)
        } else {
            // Initials are sized to 38% of the avatar, so 44.dp gives about 16.7sp.
            Text(text, fontWeight = FontWeight.Bold, fontSize = (size.value * 0.38f).sp, color = MaterialTheme.colorScheme.onPrimaryContainer)
        }
    }
}

@Composable
internal fun RoomRow(
    room: RoomDto,
    members: List<MemberDto>,
    currentUserId: String?,
    compact: Boolean,
    selected: Boolean,
    unreadCount: Int,
    onClick: () -> Unit,
) {
    // A direct room shows the other member's photo when there is one.
    val peerId = if (room.kind == RoomKind.Direct) members.firstOrNull { it.userId != currentUserId }?.userId else null
    // Padding placed before the clip leaves an unhighlighted margin around the selection colour.
    // Padding placed after clickable keeps the whole padded row clickable.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 8.dp, vertical = 2.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(if (selected) MaterialTheme.colorScheme.secondaryContainer else Color.Transparent)
            .clickable(onClick = onClick)
            .padding(if (compact) 8.dp else 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Avatar(initials(room.title), if (compact) 36.dp else 44.dp, photoResource = avatarPhotoResource(peerId))
        Text(
            room.title,
            modifier = Modifier.weight(1f).padding(horizontal = 10.dp),
            fontWeight = if (unreadCount > 0) FontWeight.Bold else FontWeight.Normal,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // The badge and the bold title both need a positive count, so zero or a negative count
        // shows neither.
        if (unreadCount > 0) {
            Box(
                Modifier.clip(CircleShape).background(MaterialTheme.colorScheme.primary).padding(horizontal = 7.dp, vertical = 2.dp),
            ) {
                Text(unreadCount.toString(), color = MaterialTheme.colorScheme.onPrimary, fontSize = 12.sp)
            }
        }
    }
}

/**
 * One formatter is shared across calls, since DateTimeFormatter is immutable and thread-safe.
 */
private val TimeFormat = DateTimeFormatter.ofPattern("HH:mm")

/**
 * Shows hours and minutes in the system time zone. A timestamp that Instant.parse rejects is shown
 * unchanged instead of failing the bubble.
 */
private fun messageTime(createdAt: String): String =
    runCatching { TimeFormat.format(Instant.parse(createdAt).atZone(ZoneId.systemDefault())) }.getOrDefault(createdAt)

/**
 * An exhaustive when over the enum, so a new DeliveryState fails to compile until it gets a label.
 */
private fun deliveryLabel(delivery: DeliveryState): String = when (delivery) {
    DeliveryState.Sending -> "Отправляется"
    DeliveryState.Sent -> "Отправлено"
    DeliveryState.Delivered -> "Доставлено"
    DeliveryState.Read -> "Прочитано"
    DeliveryState.Failed -> "Не отправлено"
}

/**
 * The thresholds are binary: 1023 gives "1023 Б", 1536 gives "1.5 КБ" and 1048576 gives "1.0 МБ".
 * String.format uses the default locale, so the decimal separator may be a comma.
 */
private fun sizeLabel(bytes: Long): String = when {
    bytes < 1024 -> "$bytes Б"
    bytes < 1024 * 1024 -> "%.1f КБ".format(bytes / 1024.0)
    else -> "%.1f МБ".format(bytes / (1024.0 * 1024.0))
}

@Composable
internal fun MessageBubble(
    message: MessageDto,
    mine: Boolean,
    compact: Boolean,
    onOpenAttachment: (AttachmentDto) -> Unit,
    attachmentPreviews: Map<String, DesktopAttachmentPreview>,
    onLoadAttachmentPreview: (AttachmentDto) -> Unit,
) {
    // Own messages sit at the right edge and others at the left.
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 3.dp),
        horizontalArrangement = if (mine) Arrangement.End else Arrangement.Start,
    ) {
        // Bubble width is capped at 360.dp in the compact layout and 520.dp otherwise, and short
        // messages shrink to fit.
        Column(
            Modifier
                .widthIn(max = if (compact) 360.dp else 520.dp)
                .clip(RoundedCornerShape(14.dp))
                .background(if (mine) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surfaceVariant)
                .padding(10.dp),
        ) {
            if (!mine) Text(message.authorName, fontWeight = FontWeight.SemiBold, fontSize = 13.sp, color = MaterialTheme.colorScheme.primary)
            // Each attachment asks for its preview when first composed, and again only if its id
            // changes. Until decoded bytes appear in attachmentPreviews it shows as a clickable
            // name-and-size card, and the image replaces the card on recomposition.
            message.attachments.forEach { attachment ->
                // The controller decides which attachments have a thumbnail worth loading.
                LaunchedEffect(attachment.id) { onLoadAttachmentPreview(attachment) }
                val preview = attachmentPreviews[attachment.id]
                val open = Modifier.clip(RoundedCornerShape(10.dp)).clickable { onOpenAttachment(attachment) }
                if (preview != null) {
                    // Images are limited to 240.dp high, and both forms open the attachment on
                    // click.
                    Image(preview.image, attachment.fileName, open.padding(vertical = 4.dp).heightIn(max = 240.dp))
                } else {
                    Column(open.padding(vertical = 4.dp)) {
                        Text(attachment.fileName, fontWeight = FontWeight.Medium)
                        Text(sizeLabel(attachment.sizeBytes), color = muted, fontSize = 12.sp)
                    }
                }
            }
            if (message.text.isNotEmpty()) Text(message.text)
            Text(
                if (mine) "${messageTime(message.createdAt)} · ${deliveryLabel(message.delivery)}" else messageTime(message.createdAt),
                modifier = Modifier.align(Alignment.End),
                color = Meta,
                fontSize = 11.sp,
            )
        }
    }
}
