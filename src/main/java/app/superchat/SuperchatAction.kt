/*
 * Defines a closed set of immutable action values: data classes that carry a payload and data
 * objects that carry none. Because the interface is sealed, every direct subtype must sit in this
 * package and module, and here they are all nested in its body. A `when` over a SuperchatAction
 * value can therefore be exhaustive without an else branch, and adding a case makes each such
 * `when` expression fail to compile until it handles the new case. Data class equality is
 * structural, so two actions built from equal fields compare equal.
 */
package app.superchat

import app.superchat.messaging.DeviceRegistryEntryDto
import app.superchat.messaging.domain.BlockedUserDto
import app.superchat.messaging.domain.CallInvitationDto
import app.superchat.messaging.domain.DeliveryState
import app.superchat.messaging.domain.DirectoryUserDto
import app.superchat.messaging.domain.MessageDto
import app.superchat.messaging.domain.MessageSearchHitDto
import app.superchat.messaging.domain.PhoneRecoveryDto
import app.superchat.messaging.domain.RoomDetailsDto
import app.superchat.messaging.domain.RoomDto
import app.superchat.messaging.domain.TenantUserDto

internal sealed interface SuperchatAction {
    data class SignIn(val displayName: String) : SuperchatAction

    /**
     * tenantAdmin defaults to false, so a caller that omits it gets a non-admin value:
     * SessionEstablished("u1", "n") equals SessionEstablished("u1", "n", false).
     */
    data class SessionEstablished(
        val userId: String,
        val displayName: String,
        val tenantAdmin: Boolean = false,
    ) : SuperchatAction

    data class AdmissionInviteCreated(val inviteCode: String) : SuperchatAction

    /**
     * As a data object, this has a single instance whose toString is its plain name, and it is
     * compared by identity.
     */
    data object DismissAdmissionInvite : SuperchatAction

    data object OpenPhoneRecovery : SuperchatAction

    /**
     * Both lists travel in one action, so a consumer receives the requests and the users together
     * rather than in two separate steps.
     */
    data class PhoneRecoveryDataLoaded(
        val requests: List<PhoneRecoveryDto>,
        val users: List<TenantUserDto>,
    ) : SuperchatAction

    data class PhoneRecoveryUpdated(
        val request: PhoneRecoveryDto,
    ) : SuperchatAction

    data object ClosePhoneRecovery : SuperchatAction

    data class SignInFailed(val message: String) : SuperchatAction

    data class RoomsLoaded(val rooms: List<RoomDto>) : SuperchatAction

    data class RoomsSynchronized(val rooms: List<RoomDto>) : SuperchatAction

    data class RoomCreated(val room: RoomDto) : SuperchatAction

    data class DirectoryLoaded(val users: List<DirectoryUserDto>) : SuperchatAction

    data object OpenContactDiscoveryDisclosure : SuperchatAction

    data object CloseContactDiscoveryDisclosure : SuperchatAction

    /**
     * lastCheckedAtEpochMillis is nullable, so this action can carry "no recorded check".
     * ContactDiscoveryLoaded instead requires a non-null checkedAtEpochMillis.
     */
    data class ContactDiscoveryMetadataLoaded(
        val permissionState: ContactPermissionState,
        val automaticEnabled: Boolean,
        val lastCheckedAtEpochMillis: Long?,
    ) : SuperchatAction

    data class ContactPermissionChanged(
        val permissionState: ContactPermissionState,
    ) : SuperchatAction

    data class SetContactDiscoveryAutomatic(
        val enabled: Boolean,
    ) : SuperchatAction

    data object ContactDiscoveryStarted : SuperchatAction

    data class ContactDiscoveryLoaded(
        val matches: List<DiscoveredContact>,
        val checkedAtEpochMillis: Long,
    ) : SuperchatAction

    data class ContactDiscoveryFailed(
        val message: String,
    ) : SuperchatAction

    data object ClearContactDiscoveryError : SuperchatAction

    data class PhoneDiscoverabilityLoaded(val discoverable: Boolean) : SuperchatAction

    data class SetPhoneDiscoverabilitySaving(val saving: Boolean) : SuperchatAction

    /**
     * Both parameters have defaults, so ContactDiscoveryCleared() carries NotRequested and
     * preservePhoneDiscoverability = false. A true value has to be passed explicitly.
     */
    data class ContactDiscoveryCleared(
        val permissionState: ContactPermissionState =
            ContactPermissionState.NotRequested,
        val preservePhoneDiscoverability: Boolean = false,
    ) : SuperchatAction

    data class RoomDetailsLoaded(val details: RoomDetailsDto) : SuperchatAction

    data object OpenMembers : SuperchatAction

    data object CloseMembers : SuperchatAction

    data object OpenDevices : SuperchatAction

    data class DevicesLoaded(val devices: List<DeviceRegistryEntryDto>) : SuperchatAction

    data class BlockedUsersLoaded(val users: List<BlockedUserDto>) : SuperchatAction

    data class DeviceRevoked(val device: DeviceRegistryEntryDto) : SuperchatAction

    data object CloseDevices : SuperchatAction

    data class OpenRoom(val roomId: String) : SuperchatAction

    /**
     * The room id travels beside the list, so the messages stay tied to a room even when the list
     * is empty.
     */
    data class MessagesLoaded(
        val roomId: String,
        val messages: List<MessageDto>,
    ) : SuperchatAction

    data class MessageSearchLoaded(val hits: List<MessageSearchHitDto>) : SuperchatAction

    data class QueueMessage(val message: MessageDto) : SuperchatAction

    data class ReceiveMessage(val message: MessageDto) : SuperchatAction

    /**
     * The target message is identified by room id plus client message id rather than by a
     * MessageDto, so only those two strings and the new DeliveryState are needed.
     */
    data class UpdateDelivery(
        val roomId: String,
        val clientMessageId: String,
        val delivery: DeliveryState,
    ) : SuperchatAction

    data class DraftChanged(
        val roomId: String,
        val text: String,
    ) : SuperchatAction

    data class TypingChanged(
        val roomId: String,
        val userId: String,
        val typing: Boolean,
    ) : SuperchatAction

    data class SetRealtimeConnected(val connected: Boolean) : SuperchatAction

    data class SetE2eeDeviceReady(val ready: Boolean) : SuperchatAction

    data class SetVoiceRecording(val recording: Boolean) : SuperchatAction

    /**
     * invitation is nullable, so SetIncomingCall(null) is a valid action and is not equal to any
     * call carrying a non-null invitation. SetActiveCall below follows the same rule.
     */
    data class SetIncomingCall(val invitation: CallInvitationDto?) : SuperchatAction

    data class SetActiveCall(val invitation: CallInvitationDto?) : SuperchatAction

    data class SetLoading(val loading: Boolean) : SuperchatAction

    data class Fail(val message: String) : SuperchatAction

    data object ClearError : SuperchatAction

    data object CloseRoom : SuperchatAction

    data object SignOut : SuperchatAction
}
