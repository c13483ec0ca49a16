/*
 * Renders one row of a lazy contacts list. The user at the given index is shown as an avatar
 * beside a bold display name and a smaller muted user id. Tapping the rounded row runs a
 * CreateDirectAction built from the controller, that user and the dismiss callback.
 */
package app.superchat.desktop

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.superchat.messaging.domain.DirectoryUserDto

internal class ContactsDialogItemContent(
    private val items: List<DirectoryUserDto>,
    private val controller: DesktopController,
    private val onDismiss: () -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Indexes items directly, so index must be within the list given at construction; the
        // scope parameter is never read.
        val user = items[index]
        // The click handler is remembered and keyed on controller, user and onDismiss, so one
        // action object is reused across recompositions until any of them changes. Clipping before
        // clickable keeps the click ripple inside the 12 dp corners.
        Row(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .clickable(
                        onClick = remember(controller, user, onDismiss) { CreateDirectAction(controller, user, onDismiss) },
                    )
                    .padding(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The third Avatar parameter keeps its default value.
            Avatar(initials(user.displayName), 38.dp, photoResource = avatarPhotoResource(user.userId))
            Column(Modifier.padding(start = 10.dp)) {
                Text(user.displayName, fontWeight = FontWeight.SemiBold)
                Text(user.userId, color = muted, fontSize = 12.sp)
            }
        }
    }
}
