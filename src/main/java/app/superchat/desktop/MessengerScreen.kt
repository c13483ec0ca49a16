/*
 * Lays out the signed-in messenger: a sidebar of rooms beside the selected conversation, plus the
 * invite, registration-code, incoming-call and error dialogs. Everything shown is read from the
 * SuperchatState passed in and from the controller's sendingRoomIds and attachmentPreviews flows.
 * Every user action goes back to the controller, which produces the next state. Screen-local state
 * covers only the contacts and invite dialogs, their text fields, the scroll position and the
 * width-based compact layout. The file-wide suppression covers the unchecked function-type casts
 * passed as LazyColumn keys and as the draft callback.
 */
@file:Suppress("UNCHECKED_CAST")

package app.superchat.desktop

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ExitToApp
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.superchat.SuperchatState
import app.superchat.messaging.domain.CallMedia
import app.superchat.messaging.domain.DirectoryUserDto
import app.superchat.messaging.domain.RoomDto
import kotlinx.coroutines.launch

/** Chat list and the selected conversation, with the dialogs the state and this screen open. */
@Composable
internal fun MessengerScreen(controller: DesktopController, state: SuperchatState) {
    // Collecting these controller StateFlows recomposes the screen whenever a send starts or ends,
    // or new preview bytes arrive.
    val sendingRoomIds by controller.sendingRoomIds.collectAsState()
    val previewBytes by controller.attachmentPreviews.collectAsState()
    // Decoding reruns only when the controller publishes a new preview map. Entries whose bytes
    // fail to decode are dropped, so their bubbles keep the file-name card.
    val attachmentPreviews = remember(previewBytes) {
        previewBytes.mapNotNull { (id, bytes) -> DesktopAttachmentPreview.decode(bytes)?.let { id to it } }.toMap()
    }
    var contactsOpen by remember { mutableStateOf(false) }
    var inviteOpen by remember { mutableStateOf(false) }
    // Only the contacts and invite dialogs count as covering the conversation. The code, call and
    // error dialogs below do not feed this flag.
    val ownDialogOpen = contactsOpen || inviteOpen
    // Keyed on ownDialogOpen, the effect reruns each time either dialog opens or closes and
    // reports the new cover state. The result of MessengerScreenDisposeEffect runs when a key
    // changes or the screen leaves composition.
    DisposableEffect(controller, ownDialogOpen) {
        // The chat list is always shown on this screen; only its own dialogs cover the conversation.
        controller.updateConversationSurfaceVisibility(true, ownDialogOpen)
        MessengerScreenDisposeEffect(controller)
    }
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // Below 900.dp wide, the sidebar narrows to 250.dp, room avatars shrink and bubbles are
        // capped at 360.dp. The 1100.dp default window starts in the wide layout.
        val compact = maxWidth < 900.dp
        Row(Modifier.fillMaxSize()) {
            Column(Modifier.width(if (compact) 250.dp else 310.dp).fillMaxHeight()) {
                Row(Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    // The own avatar takes its initials from the display name and its photo from
                    // the signed-in user id, using the same pick rule as direct-room rows.
                    Avatar(initials(state.localDisplayName.orEmpty()), 36.dp, photoResource = avatarPhotoResource(state.signedInUserId))
                    Text(
                        state.localDisplayName.orEmpty(),
                        Modifier.weight(1f).padding(start = 10.dp),
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // Remembering the callback per controller hands IconButton the same object on
                    // every recomposition.
                    IconButton(onClick = remember(controller) { MessengerScreenRefreshRooms(controller) }) {
                        Icon(Icons.Default.Refresh, "Обновить")
                    }
                    IconButton(onClick = remember(controller) { MessengerScreenSignOut(controller) }) {
                        Icon(Icons.AutoMirrored.Filled.ExitToApp, "Выйти")
                    }
                }
                Row(Modifier.padding(horizontal = 8.dp)) {
                    TextButton(onClick = { contactsOpen = true }) { Text("Контакты") }
                    // The invite entry exists only for tenant administrators.
                    if (state.tenantAdministrator) TextButton(onClick = { inviteOpen = true }) { Text("Пригласить") }
                }
                if (state.isLoading) LinearProgressIndicator(Modifier.fillMaxWidth())
                val rooms = state.rooms
                val onOpenRoom = remember(controller) { MessengerScreenOpenRoom(controller) }
                // The key mapper gives each row a stable key, so a row keeps its state when rooms
                // move. LazyColumn rejects duplicate keys, so no two rooms may map to the same
                // key.
                LazyColumn(Modifier.fillMaxSize()) {
                    items(
                        rooms.size,
                        key = ChatListKeyMapper(RoomIdGetter as (Any?) -> Any, rooms),
                        contentType = ChatListContentTypeMapper(ChatListNullKey, rooms),
                    ) { index ->
                        val room = rooms[index]
                        // The remembered click action is rebuilt only when the room object or the
                        // open-room callback changes.
                        RoomRow(
                            room = room,
                            members = state.roomMembers[room.id].orEmpty(),
                            currentUserId = state.signedInUserId,
                            compact = compact,
                            selected = room.id == state.selectedRoomId,
                            unreadCount = room.visibleUnreadCount(),
                            onClick = remember(onOpenRoom, room) { OpenRoomAction(onOpenRoom, room) },
                        )
                    }
                }
            }
            VerticalDivider()
            // With no selected room, a hint fills the pane. Otherwise a send in flight for that
            // room turns the send button into a spinner.
            val room = state.selectedRoom
            if (room == null) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { Text("Выберите чат", color = muted) }
            } else {
                ConversationPane(controller, state, room, compact, room.id in sendingRoomIds, attachmentPreviews)
            }
        }
    }

    if (contactsOpen) ContactsDialog(controller, state.directoryResults) { contactsOpen = false }
    if (inviteOpen) {
        // Declared inside the if, the number is forgotten when the dialog closes, so each invite
        // starts empty.
        var phoneNumber by remember { mutableStateOf("") }
        // Confirm is disabled for blank input. It sends the text as typed and closes at once,
        // without waiting for the invite result.
        AlertDialog(
            onDismissRequest = { inviteOpen = false },
            title = { Text("Приглашение") },
            text = { OutlinedTextField(phoneNumber, { phoneNumber = it }, label = { Text("Номер телефона") }, singleLine = true) },
            confirmButton = {
                TextButton(onClick = { controller.createAdmissionInvite(phoneNumber); inviteOpen = false }, enabled = phoneNumber.isNotBlank()) {
                    Text("Создать")
                }
            },
            dismissButton = { TextButton(onClick = { inviteOpen = false }) { Text("Отмена") } },
        )
    }
    // Shown for as long as the state holds a code. SelectionContainer lets the user select and
    // copy it, and both ways of closing call the same dismiss.
    state.webRegistrationCode?.let { code ->
        val dismiss = remember(controller) { MessengerScreenDismissAdmissionInvite(controller) }
        AlertDialog(
            onDismissRequest = dismiss,
            title = { Text("Код приглашения") },
            text = { SelectionContainer { Text(code, fontSize = 22.sp, fontWeight = FontWeight.Bold) } },
            confirmButton = { TextButton(onClick = dismiss) { Text("Готово") } },
        )
    }
    // Any dismissal, including a click outside, declines the call. Every media other than Audio is
    // labelled as a video call.
    state.incomingCall?.let { call ->
        val decline = remember(controller) { MessengerScreenDeclineIncomingCall(controller) }
        AlertDialog(
            onDismissRequest = decline,
            title = { Text("Входящий звонок") },
            text = { Text("${call.initiatorDisplayName}: " + if (call.session.media == CallMedia.Audio) "аудиозвонок" else "видеозвонок") },
            confirmButton = {
                TextButton(onClick = remember(controller) { MessengerScreenAcceptIncomingCall(controller) }) { Text("Принять") }
            },
            dismissButton = { TextButton(onClick = decline) { Text("Отклонить") } },
        )
    }
    // The error dialog stays until the controller clears the error, and its dismiss callback is
    // remembered per controller.
    state.errorMessage?.let { ErrorDialog(it, remember(controller) { MessengerScreenClearError(controller) }) }
}

@Composable
private fun ConversationPane(
    controller: DesktopController,
    state: SuperchatState,
    room: RoomDto,
    compact: Boolean,
    sending: Boolean,
    attachmentPreviews: Map<String, DesktopAttachmentPreview>,
) {
    // This scope is cancelled when the pane leaves composition, which cancels a coroutine still
    // running chooseAndSendAttachment.
    val scope = rememberCoroutineScope()
    val messages = state.messages[room.id].orEmpty()
    val members = state.roomMembers[room.id].orEmpty()
    // Typing user ids are shown by display name when the member list knows them, and as the raw id
    // otherwise.
    val typing = state.typingUsers[room.id].orEmpty().map { id -> members.firstOrNull { it.userId == id }?.displayName ?: id }
    val draft = state.drafts[room.id].orEmpty()
    val listState = rememberLazyListState()
    // The list state is reused when another room is selected, so keying on room.id scrolls to the
    // end even when the new room has the same message count. Edits that keep the count do not
    // scroll.
    LaunchedEffect(room.id, messages.size) { if (messages.isNotEmpty()) listState.scrollToItem(messages.lastIndex) }
    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Avatar(initials(room.title), 40.dp)
            Column(Modifier.weight(1f).padding(start = 10.dp)) {
                Text(room.title, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                if (typing.isNotEmpty()) Text("${typing.joinToString()} печатает…", color = muted, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            TextButton(onClick = controller::startAudioCall) { Text("Аудиозвонок") }
            TextButton(onClick = controller::startVideoCall) { Text("Видеозвонок") }
            IconButton(onClick = controller::closeRoom) { Icon(Icons.Default.Close, "Закрыть чат") }
        }
        HorizontalDivider()
        val messageItem = ConversationMessageItem(messages, state, compact, controller, attachmentPreviews)
        LazyColumn(Modifier.weight(1f).fillMaxWidth(), state = listState) {
            items(
                messages.size,
                key = ConversationPaneItemKey(ConversationPaneMessageId as (Any?) -> Any?, messages) as (Int) -> Any,
                contentType = ConversationPaneItemContentType(ConversationPaneNoKey, messages),
            ) { messageItem(this, it) }
        }
        Row(Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            // Launched in the pane's scope because choosing and sending a file suspends.
            IconButton(onClick = { scope.launch { controller.chooseAndSendAttachment() } }) { Icon(Icons.Default.Add, "Прикрепить файл") }
            // The field is controlled: every keystroke goes to the controller, and the text comes
            // back through state.drafts for this room.
            OutlinedTextField(
                draft,
                remember(controller) { UpdateDraftReference(controller) as (String) -> Unit },
                Modifier.weight(1f),
                placeholder = { Text("Сообщение") },
                maxLines = 5,
            )
            // While this room has a send in flight the send button is replaced, so the same draft
            // cannot be sent twice from here.
            if (sending) {
                CircularProgressIndicator(Modifier.padding(12.dp).size(24.dp))
            } else {
                // Sends the draft exactly as shown; a blank draft keeps the button disabled.
                IconButton(onClick = { controller.sendMessage(draft) }, enabled = draft.isNotBlank()) {
                    Icon(Icons.AutoMirrored.Filled.Send, "Отправить")
                }
            }
        }
    }
}

@Composable
private fun ContactsDialog(controller: DesktopController, users: List<DirectoryUserDto>, onDismiss: () -> Unit) {
    // The query lives only in the dialog and is lost when it closes. Searching runs only on the
    // button, not while typing.
    var query by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Контакты") },
        text = {
            Column {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    OutlinedTextField(query, { query = it }, Modifier.weight(1f), placeholder = { Text("Поиск") }, singleLine = true)
                    TextButton(onClick = { controller.searchDirectory(query) }) { Text("Найти") }
                }
                // The notice also shows before any search when directoryResults is empty.
                if (users.isEmpty()) Text("Никого не найдено", Modifier.padding(top = 12.dp), color = muted)
                val userItem = ContactsDialogItemContent(users, controller, onDismiss)
                // The list is capped at 360.dp high, so long results scroll inside the dialog.
                LazyColumn(Modifier.heightIn(max = 360.dp)) {
                    items(
                        users.size,
                        key = ContactsKeyMapper(UserIdGetter as (Any?) -> Any, users),
                        contentType = ContactsContentTypeMapper(ContactsNullKey, users),
                    ) { userItem(this, it) }
                }
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text("Закрыть") } },
    )
}
