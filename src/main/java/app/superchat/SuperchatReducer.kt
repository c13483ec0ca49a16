/*
 * Computes the next chat UI state from the current state and one action as a pure function: each
 * branch of reduce returns a modified copy and never mutates the state it was given. Many result
 * actions, such as RoomsLoaded, DevicesLoaded and MessagesLoaded, reset isLoading and
 * errorMessage, pairing with actions like OpenRoom, OpenMembers or OpenDevices that set isLoading
 * to true. Per-room data lives in maps keyed by room id, and message inserts share withMessage.
 * SignIn and OpenRoom validate their input with require, so callers must be ready for
 * IllegalArgumentException before any state changes.
 */
package app.superchat

import app.superchat.messaging.domain.DeliveryState
import app.superchat.messaging.domain.MessageDto

/**
 * Holds no fields, so one shared instance can serve every caller and thread.
 */
internal object SuperchatReducer {
    /**
     * The when covers each SuperchatAction case directly; object actions are matched by equality
     * and data-carrying ones with is.
     */
    fun reduce(state: SuperchatState, action: SuperchatAction): SuperchatState {
        return when (action) {
            is SuperchatAction.SignIn -> {
                // Trimming happens before the length check, so "  Ann  " is stored as "Ann"
                // (length 3), while "   " trims to length 0 and fails.
                val name = action.displayName.trim()
                // On failure this throws IllegalArgumentException with the message
                // display_name_invalid, and the caller keeps its old state.
                require(name.length in 1..80) { "display_name_invalid" }
                // isLoading stays true here until a later action, such as SignInFailed or Fail,
                // sets it back.
                state.copy(localDisplayName = name, isLoading = true, errorMessage = null)
            }
            is SuperchatAction.SignInFailed -> state.copy(
                localDisplayName = null,
                signedInUserId = null,
                tenantAdministrator = false,
                webRegistrationCode = null,
                phoneRecoveryOpen = false,
                phoneRecoveries = emptyList(),
                recoveredUsers = emptyList(),
                isLoading = false,
                realtimeConnected = false,
                errorMessage = action.message,
            )
            is SuperchatAction.SessionEstablished -> state.copy(
                localDisplayName = action.displayName,
                signedInUserId = action.userId,
                tenantAdministrator = action.tenantAdmin,
            )
            is SuperchatAction.AdmissionInviteCreated -> state.copy(
                webRegistrationCode = action.inviteCode,
                isLoading = false,
                errorMessage = null,
            )
            // Only the invite code is cleared; loading and error flags are left as they are.
            SuperchatAction.DismissAdmissionInvite -> state.copy(webRegistrationCode = null)
            // isLoading stays true until PhoneRecoveryDataLoaded, PhoneRecoveryUpdated,
            // ClosePhoneRecovery or Fail resets it.
            SuperchatAction.OpenPhoneRecovery -> state.copy(
                phoneRecoveryOpen = true,
                isLoading = true,
                errorMessage = null,
            )
            is SuperchatAction.PhoneRecoveryDataLoaded -> state.copy(
                phoneRecoveries = action.requests,
                recoveredUsers = action.users,
                isLoading = false,
                errorMessage = null,
            )
            is SuperchatAction.PhoneRecoveryUpdated -> state.copy(
                phoneRecoveries = listOf(action.request) + state.phoneRecoveries.filterNot {
                    // Drops any older copy with the same requestId and puts the new one first, so
                    // [A, B, C] updated with B' becomes [B', A, C].
                    it.requestId == action.request.requestId
                },
                isLoading = false,
                errorMessage = null,
            )
            // Closing discards the loaded requests and users, so reopening must load them again.
            SuperchatAction.ClosePhoneRecovery -> state.copy(
                phoneRecoveryOpen = false,
                phoneRecoveries = emptyList(),
                recoveredUsers = emptyList(),
                isLoading = false,
                errorMessage = null,
            )
            is SuperchatAction.RoomsLoaded -> state.copy(
                rooms = action.rooms,
                isLoading = false,
                errorMessage = null,
            )
            is SuperchatAction.RoomsSynchronized -> {
                // True when no room is selected or the selected room is still in the new list;
                // otherwise the selection is cleared and the member list closed so neither points
                // at a missing room.
                val stillVisible = state.selectedRoomId == null || action.rooms.any { it.id == state.selectedRoomId }
                state.copy(
                    rooms = action.rooms,
                    selectedRoomId = if (stillVisible) state.selectedRoomId else null,
                    memberListOpen = state.memberListOpen && stillVisible,
                )
            }
            is SuperchatAction.RoomCreated -> state.copy(
                rooms = listOf(action.room) + state.rooms.filterNot { it.id == action.room.id },
                isLoading = false,
                errorMessage = null,
            )
            is SuperchatAction.DirectoryLoaded -> state.copy(
                directoryResults = action.users,
                directorySearchVersion = state.directorySearchVersion + 1,
                isLoading = false,
                errorMessage = null,
            )
            // Opening the disclosure also clears any earlier discovery error.
            SuperchatAction.OpenContactDiscoveryDisclosure -> state.copy(
                contactDiscoveryDisclosureVisible = true,
                contactDiscoveryError = null,
            )
            // Matches, busy state and errors are left untouched when the disclosure is dismissed.
            SuperchatAction.CloseContactDiscoveryDisclosure -> state.copy(
                contactDiscoveryDisclosureVisible = false,
            )
            is SuperchatAction.ContactDiscoveryMetadataLoaded -> state.copy(
                contactPermissionState = action.permissionState,
                contactDiscoveryMatches = emptyList(),
                contactDiscoveryBusy = false,
                contactDiscoveryCheckedInSession = false,
                automaticContactDiscoveryEnabled = action.automaticEnabled,
                contactDiscoveryLastCheckedAtEpochMillis = action.lastCheckedAtEpochMillis,
                phoneDiscoverable = false,
                phoneDiscoverabilityKnown = false,
                phoneDiscoverabilitySaving = false,
                contactDiscoveryError = null,
            )
            is SuperchatAction.ContactPermissionChanged -> state.copy(
                contactPermissionState = action.permissionState,
                contactDiscoveryMatches = if (action.permissionState == ContactPermissionState.Granted) {
                    // Existing matches are kept only while permission is Granted.
                    state.contactDiscoveryMatches
                } else {
                    // Any other permission state drops the matches so none stay visible without
                    // access.
                    emptyList()
                },
                contactDiscoveryBusy = false,
                contactDiscoveryCheckedInSession = if (action.permissionState == ContactPermissionState.Granted) {
                    // Same rule as the matches: the checked flag survives only under Granted.
                    state.contactDiscoveryCheckedInSession
                } else {
                    // Revoked or denied permission marks discovery as not yet checked in this
                    // session.
                    false
                },
            )
            is SuperchatAction.SetContactDiscoveryAutomatic -> state.copy(
                automaticContactDiscoveryEnabled = action.enabled,
            )
            // A new run hides the disclosure and wipes earlier matches and errors;
            // ContactDiscoveryLoaded or ContactDiscoveryFailed ends the busy state.
            SuperchatAction.ContactDiscoveryStarted -> state.copy(
                contactDiscoveryDisclosureVisible = false,
                contactDiscoveryBusy = true,
                contactDiscoveryCheckedInSession = false,
                contactDiscoveryMatches = emptyList(),
                contactDiscoveryError = null,
            )
            is SuperchatAction.ContactDiscoveryLoaded -> state.copy(
                contactDiscoveryBusy = false,
                contactDiscoveryCheckedInSession = true,
                contactDiscoveryMatches = action.matches,
                contactDiscoveryLastCheckedAtEpochMillis = action.checkedAtEpochMillis,
                contactDiscoveryError = null,
            )
            is SuperchatAction.ContactDiscoveryFailed -> state.copy(
                contactDiscoveryBusy = false,
                phoneDiscoverabilitySaving = false,
                contactDiscoveryError = action.message,
            )
            // Clears only the discovery error, not the general errorMessage.
            SuperchatAction.ClearContactDiscoveryError -> state.copy(contactDiscoveryError = null)
            is SuperchatAction.PhoneDiscoverabilityLoaded -> state.copy(
                phoneDiscoverable = action.discoverable,
                phoneDiscoverabilityKnown = true,
                phoneDiscoverabilitySaving = false,
            )
            is SuperchatAction.SetPhoneDiscoverabilitySaving -> state.copy(
                phoneDiscoverabilitySaving = action.saving,
            )
            is SuperchatAction.ContactDiscoveryCleared -> state.copy(
                contactPermissionState = action.permissionState,
                automaticContactDiscoveryEnabled = false,
                contactDiscoveryMatches = emptyList(),
                contactDiscoveryCheckedInSession = false,
                contactDiscoveryDisclosureVisible = false,
                contactDiscoveryBusy = false,
                contactDiscoveryError = null,
                contactDiscoveryLastCheckedAtEpochMillis = null,
                phoneDiscoverable = if (action.preservePhoneDiscoverability) state.phoneDiscoverable else false,
                phoneDiscoverabilityKnown = if (action.preservePhoneDiscoverability) {
                    // With preservePhoneDiscoverability the known flag and value carry over;
                    // otherwise both reset to false, while saving is always cleared.
                    state.phoneDiscoverabilityKnown
                } else {
                    false
                },
                phoneDiscoverabilitySaving = false,
            )
            is SuperchatAction.RoomDetailsLoaded -> {
                // A room the signed-in user no longer belongs to is dropped from the state.
                if (action.details.members.any { it.userId == state.signedInUserId }) {
                    // The refreshed room moves to the front of the list, replacing its old entry,
                    // and its member list is stored under its id.
                    val updatedRecords = listOf(action.details.room) +
                        state.rooms.filterNot { it.id == action.details.room.id }
                    state.copy(
                        rooms = updatedRecords,
                        roomMembers = state.roomMembers + (action.details.room.id to action.details.members),
                        isLoading = false,
                        errorMessage = null,
                    )
                } else {
                    // When the user is not a member, the room and its members are removed, and
                    // selectedRoomId is set to null whatever room was selected.
                    state.copy(
                        rooms = state.rooms.filterNot { it.id == action.details.room.id },
                        selectedRoomId = null,
                        memberListOpen = false,
                        roomMembers = state.roomMembers - action.details.room.id,
                        isLoading = false,
                        errorMessage = null,
                    )
                }
            }
            // isLoading stays true until a result or CloseMembers resets it.
            SuperchatAction.OpenMembers -> state.copy(
                memberListOpen = true,
                isLoading = true,
                errorMessage = null,
            )
            SuperchatAction.CloseMembers -> state.copy(
                memberListOpen = false,
                isLoading = false,
                errorMessage = null,
            )
            // Opening the device screen does not clear the old device list; DevicesLoaded replaces
            // it.
            SuperchatAction.OpenDevices -> state.copy(
                deviceManagementVisible = true,
                isLoading = true,
                errorMessage = null,
            )
            is SuperchatAction.DevicesLoaded -> state.copy(
                devices = action.devices,
                isLoading = false,
                errorMessage = null,
            )
            is SuperchatAction.BlockedUsersLoaded -> state.copy(
                blockedUsers = action.users,
                isLoading = false,
                errorMessage = null,
            )
            is SuperchatAction.DeviceRevoked -> state.copy(
                devices = state.devices.map { if (it.deviceId == action.device.deviceId) action.device else it },
                isLoading = false,
                errorMessage = null,
            )
            // Closing hides the screen but keeps devices, so the list can show briefly on reopen.
            SuperchatAction.CloseDevices -> state.copy(
                deviceManagementVisible = false,
                isLoading = false,
                errorMessage = null,
            )
            is SuperchatAction.OpenRoom -> {
                // Opening an unknown room throws IllegalArgumentException with room_not_found, so
                // rooms must be loaded first.
                require(state.rooms.any { it.id == action.roomId }) { "room_not_found" }
                state.copy(selectedRoomId = action.roomId, isLoading = true, errorMessage = null)
            }
            is SuperchatAction.MessagesLoaded -> {
                // Local messages still sending or failed are kept unless the server already returned them.
                val remoteClientIds = action.messages.mapNotNullTo(HashSet()) { it.clientMessageId }
                // A room with no cached messages yields an empty list, so nothing is preserved.
                val currentMessages = state.messages[action.roomId].orEmpty()
                // Example: the server returns client ids {c1}; local c1 Sending is dropped as
                // already delivered, c2 Failed is kept, and a local message in any other delivery
                // state is discarded. A pending message with a null clientMessageId is always
                // kept, since the remote set holds no nulls.
                val preservedPending = currentMessages.filter { pending ->
                    pending.clientMessageId !in remoteClientIds &&
                        (pending.delivery == DeliveryState.Sending || pending.delivery == DeliveryState.Failed)
                }
                // Infix to binds looser than +, so the room maps to server messages followed by
                // preserved pending ones.
                state.copy(
                    messages = state.messages + (action.roomId to action.messages + preservedPending),
                    isLoading = false,
                    errorMessage = null,
                )
            }
            is SuperchatAction.MessageSearchLoaded -> state.copy(
                messageSearchResults = action.hits,
                messageSearchVersion = state.messageSearchVersion + 1,
                isLoading = false,
                errorMessage = null,
            )
            is SuperchatAction.QueueMessage -> withMessage(state, action.message)
            is SuperchatAction.ReceiveMessage -> withMessage(state, action.message)
            is SuperchatAction.UpdateDelivery -> {
                // Every message in the room with a matching clientMessageId gets the new delivery
                // state; if none match, the list is unchanged.
                val updated = state.messages[action.roomId].orEmpty().map { message ->
                    if (message.clientMessageId == action.clientMessageId) {
                        message.copy(delivery = action.delivery)
                    } else {
                        message
                    }
                }
                // The room key is written even when nothing matched, creating an empty list for a
                // room that had none.
                state.copy(messages = state.messages + (action.roomId to updated))
            }
            is SuperchatAction.DraftChanged -> state.copy(drafts = state.drafts + (action.roomId to action.text))
            is SuperchatAction.TypingChanged -> {
                // toMutableSet copies the set, so the previous state's set is not changed.
                val users = state.typingUsers[action.roomId].orEmpty().toMutableSet()
                // Adding a user who is already typing, or removing one who is not, leaves the set
                // as it was.
                if (action.typing) users += action.userId else users -= action.userId
                state.copy(typingUsers = state.typingUsers + (action.roomId to users))
            }
            is SuperchatAction.SetRealtimeConnected -> state.copy(realtimeConnected = action.connected)
            is SuperchatAction.SetE2eeDeviceReady -> state.copy(e2eeDeviceReady = action.ready)
            is SuperchatAction.SetVoiceRecording -> state.copy(
                voiceRecording = action.recording,
                errorMessage = null,
            )
            is SuperchatAction.SetIncomingCall -> state.copy(incomingCall = action.invitation)
            is SuperchatAction.SetActiveCall -> state.copy(activeCall = action.invitation)
            is SuperchatAction.SetLoading -> state.copy(isLoading = action.loading)
            is SuperchatAction.Fail -> state.copy(isLoading = false, errorMessage = action.message)
            // Leaves isLoading as it is; only the message is cleared.
            SuperchatAction.ClearError -> state.copy(errorMessage = null)
            // Closing a room keeps its messages, drafts and typing users; only selection, member
            // list, loading, recording and error reset.
            SuperchatAction.CloseRoom -> state.copy(
                selectedRoomId = null,
                memberListOpen = false,
                isLoading = false,
                voiceRecording = false,
                errorMessage = null,
            )
            // Returns a fresh default state, dropping every room, message, draft and flag.
            SuperchatAction.SignOut -> SuperchatState()
        }
    }

    // Replaces a message matching by id or client message id, otherwise appends it.
    private fun withMessage(state: SuperchatState, message: MessageDto): SuperchatState {
        // Messages are looked up by the message's own roomId, not by any selected room.
        val current = state.messages[message.roomId].orEmpty()
        // Only the first match is replaced; a queued copy and its server echo match when they
        // share a non-null clientMessageId even if their ids differ.
        val existingIndex = current.indexOfFirst {
            // A null clientMessageId never matches by client id, so such messages match by id
            // alone.
            it.id == message.id || (message.clientMessageId != null && it.clientMessageId == message.clientMessageId)
        }
        // A replacement keeps the message's position, so a confirmed send stays where it was
        // queued instead of jumping to the end.
        val updated = if (existingIndex >= 0) {
            // Copies before assigning, so the list in the previous state is not altered.
            current.toMutableList().also { it[existingIndex] = message }
        } else {
            current + message
        }
        return state.copy(messages = state.messages + (message.roomId to updated))
    }
}
