/*
 * Holds one immutable snapshot of the chat client's state: session identity, rooms, per-key maps
 * of messages, members, drafts and typing users, search results, contact discovery flags, devices,
 * blocked users, calls and errors. Because it is a data class with no mutable fields, a change
 * means building a new instance, usually with copy, and leaving the old one untouched. The
 * selected room is not stored as an object; it is looked up from the room id whenever it is read.
 */
package app.superchat

import app.superchat.messaging.DeviceRegistryEntryDto
import app.superchat.messaging.domain.BlockedUserDto
import app.superchat.messaging.domain.CallInvitationDto
import app.superchat.messaging.domain.DirectoryUserDto
import app.superchat.messaging.domain.MemberDto
import app.superchat.messaging.domain.MessageDto
import app.superchat.messaging.domain.MessageSearchHitDto
import app.superchat.messaging.domain.PhoneRecoveryDto
import app.superchat.messaging.domain.RoomDto
import app.superchat.messaging.domain.TenantUserDto

/**
 * Every parameter has a default, so SuperchatState() is a valid empty starting state. Equality and
 * copy cover only these constructor fields, so two snapshots with equal values compare equal.
 */
data class SuperchatState(
    val localDisplayName: String? = null,
    val signedInUserId: String? = null,
    val tenantAdministrator: Boolean = false,
    val webRegistrationCode: String? = null,
    val phoneRecoveryOpen: Boolean = false,
    val phoneRecoveries: List<PhoneRecoveryDto> = emptyList(),
    val recoveredUsers: List<TenantUserDto> = emptyList(),
    val selectedRoomId: String? = null,
    val deviceManagementVisible: Boolean = false,
    val memberListOpen: Boolean = false,
    val rooms: List<RoomDto> = emptyList(),
    val directoryResults: List<DirectoryUserDto> = emptyList(),
    val directorySearchVersion: Int = 0,
    val contactDiscoveryDisclosureVisible: Boolean = false,
    val contactPermissionState: ContactPermissionState = ContactPermissionState.NotRequested,
    val contactDiscoveryMatches: List<DiscoveredContact> = emptyList(),
    val contactDiscoveryBusy: Boolean = false,
    val contactDiscoveryCheckedInSession: Boolean = false,
    val automaticContactDiscoveryEnabled: Boolean = false,
    val contactDiscoveryLastCheckedAtEpochMillis: Long? = null,
    val phoneDiscoverable: Boolean = false,
    val phoneDiscoverabilityKnown: Boolean = false,
    val phoneDiscoverabilitySaving: Boolean = false,
    val contactDiscoveryError: String? = null,
    val roomMembers: Map<String, List<MemberDto>> = emptyMap(),
    val devices: List<DeviceRegistryEntryDto> = emptyList(),
    val blockedUsers: List<BlockedUserDto> = emptyList(),
    val messages: Map<String, List<MessageDto>> = emptyMap(),
    val messageSearchResults: List<MessageSearchHitDto> = emptyList(),
    val messageSearchVersion: Int = 0,
    val drafts: Map<String, String> = emptyMap(),
    val typingUsers: Map<String, Set<String>> = emptyMap(),
    val isLoading: Boolean = false,
    val realtimeConnected: Boolean = false,
    val e2eeDeviceReady: Boolean = false,
    val voiceRecording: Boolean = false,
    val incomingCall: CallInvitationDto? = null,
    val activeCall: CallInvitationDto? = null,
    val errorMessage: String? = null
) {
    // Recomputed on each read by scanning rooms in order, so it follows the current rooms list
    // without separate syncing. It is null when no room id matches, and duplicate ids resolve to
    // the first; for example, rooms [a, b] with selectedRoomId "b" gives room b.
    val selectedRoom: RoomDto?
        get() = rooms.firstOrNull { it.id == selectedRoomId }
}
