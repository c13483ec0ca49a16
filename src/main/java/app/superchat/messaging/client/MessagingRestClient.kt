/*
 * Wraps the REST endpoints of the messaging service in typed suspend calls: admission invites,
 * phone recoveries, tenant users, push endpoints, rooms, calls, devices, end-to-end encryption
 * control, messages and attachments. Each call builds its URL from the trimmed base URL plus a
 * fixed path whose id segments must first pass checkedResourceId. It adds a bearer header from the
 * session provider, sends any JSON body and decodes a successful reply into the return type. The
 * JSON endpoints turn a non-success status into MessagingRemoteException, carrying the status, the
 * server's error code when the body decodes and the Retry-After delay clamped to 1..60 seconds in
 * milliseconds. The attachment grant returned by createAttachmentUpload supplies the URL and
 * headers that uploadAttachment sends to.
 */
package app.superchat.messaging.client

import app.superchat.messaging.AcknowledgeMlsControlRequest
import app.superchat.messaging.ClaimKeyPackagesRequest
import app.superchat.messaging.ClaimedKeyPackagesResponse
import app.superchat.messaging.DevicePublicBundleDto
import app.superchat.messaging.DeviceRegistryEntryDto
import app.superchat.messaging.DeviceRegistryResponse
import app.superchat.messaging.MessagingSessionDto
import app.superchat.messaging.MlsControlAcknowledgementDto
import app.superchat.messaging.MlsControlInboxPage
import app.superchat.messaging.MlsControlMessageDto
import app.superchat.messaging.PublishMlsControlMessageRequest
import app.superchat.messaging.domain.AbortEncryptionPreparationRequest
import app.superchat.messaging.domain.ActivateEncryptionRequest
import app.superchat.messaging.domain.AddRoomMemberRequest
import app.superchat.messaging.domain.AdmissionInviteDto
import app.superchat.messaging.domain.AdmissionInvitePage
import app.superchat.messaging.domain.AttachmentUploadDto
import app.superchat.messaging.domain.BlockedUserDto
import app.superchat.messaging.domain.BlockedUsersResponse
import app.superchat.messaging.domain.CallAction
import app.superchat.messaging.domain.CallInvitationDto
import app.superchat.messaging.domain.CallJoinTicketDto
import app.superchat.messaging.domain.CallMedia
import app.superchat.messaging.domain.CallResponseDto
import app.superchat.messaging.domain.CompleteAttachmentUploadRequest
import app.superchat.messaging.domain.ConfirmEncryptionReadyRequest
import app.superchat.messaging.domain.CreateAdmissionInviteRequest
import app.superchat.messaging.domain.CreateAttachmentUploadRequest
import app.superchat.messaging.domain.CreatePhoneRecoveryRequest
import app.superchat.messaging.domain.CreateRoomRequest
import app.superchat.messaging.domain.CreateSafetyReportRequest
import app.superchat.messaging.domain.CreatedAdmissionInviteDto
import app.superchat.messaging.domain.DirectoryPage
import app.superchat.messaging.domain.EditMessageRequest
import app.superchat.messaging.domain.MarkDeliveredRequest
import app.superchat.messaging.domain.MarkReadRequest
import app.superchat.messaging.domain.MemberRole
import app.superchat.messaging.domain.MessageContractValidation
import app.superchat.messaging.domain.MessageDto
import app.superchat.messaging.domain.MessagePage
import app.superchat.messaging.domain.MessageSearchPage
import app.superchat.messaging.domain.MessageSearchRequest
import app.superchat.messaging.domain.MessageSearchValidation
import app.superchat.messaging.domain.PendingAttachmentDto
import app.superchat.messaging.domain.PhoneRecoveryDto
import app.superchat.messaging.domain.PhoneRecoveryPage
import app.superchat.messaging.domain.PrepareEncryptionRequest
import app.superchat.messaging.domain.PushEndpointDto
import app.superchat.messaging.domain.PushEventDto
import app.superchat.messaging.domain.RegisterPushEndpointRequest
import app.superchat.messaging.domain.RespondCallRequest
import app.superchat.messaging.domain.RoomDetailsDto
import app.superchat.messaging.domain.RoomDto
import app.superchat.messaging.domain.RoomListResponse
import app.superchat.messaging.domain.SafetyReportDto
import app.superchat.messaging.domain.SendMessageRequest
import app.superchat.messaging.domain.StartCallRequest
import app.superchat.messaging.domain.StatusResponse
import app.superchat.messaging.domain.TenantUserPage
import app.superchat.messaging.domain.ToggleReactionRequest
import app.superchat.messaging.domain.UpdatePreferencesRequest
import app.superchat.messaging.domain.UpdateRoomMemberRoleRequest
import app.superchat.messaging.domain.UpdateRoomRequest
import app.superchat.messaging.domain.VerifyPhoneRecoveryRequest
import app.superchat.messaging.domain.WebSocketTicketResponse
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.prepareGet
import io.ktor.client.request.put
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.HttpStatement
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlin.time.Duration.Companion.seconds

/**
 * REST request/response client for the Superchat messaging boundary.
 */
class MessagingRestClient(
    private val client: HttpClient,
    baseUrl: String,
    private val sessionProvider: () -> MessagingAuthSession?,
) {
    /**
     * Surrounding whitespace is trimmed first and then every trailing slash, so a value like "
     * base// " becomes "base". Each path passed to messagingRestUrl starts with "/", so this keeps
     * the joined URL from holding a double slash.
     */
    private val baseUrl = baseUrl.trim().trimEnd('/')

    /**
     * Reads the current session from the service, authenticated with whatever session the provider
     * returns at call time.
     */
    suspend fun session(): MessagingSessionDto {
        val response = client.get(messagingRestUrl(baseUrl, "/session")) {
            authenticate()
        }
        // Only a 2xx status is decoded as MessagingSessionDto. Any other status, including
        // redirects that reach this point, goes to the exception below.
        if (response.status.isSuccess()) return response.body()

        // The error code is best-effort: a body that fails to decode yields no code.
        // Retry-After is read in seconds, clamped to 1..60 and turned into milliseconds.
        throw MessagingRemoteException(
            status = response.status,
            code = runCatching { response.body<MessagingErrorResponse>().code }.getOrNull(),
            retryAfterMillis = response.headers[HttpHeaders.RetryAfter]
                ?.trim()
                ?.toLongOrNull()
                ?.coerceIn(1L, 60L)
                ?.times(1000L),
        )
    }

    /**
     * Builds the POST by hand as an HttpStatement instead of calling client.post, with the same
     * result: an authenticated JSON body sent to the invites path.
     */
    suspend fun createAdmissionInvite(
        request: CreateAdmissionInviteRequest
    ): CreatedAdmissionInviteDto {
        // Executing the statement without a block reads the whole reply before returning, so the
        // body can still be decoded after execute() returns.
        val response = HttpStatement(
            HttpRequestBuilder().apply {
                method = HttpMethod.Post
                url(messagingRestUrl(baseUrl, "/admin/admission/invites"))
                authenticate(this)
                contentType(ContentType.Application.Json)
                setBody(request)
            },
            client
        ).execute()
        // Example for the error path below: a 429 with "Retry-After: 7" gives retryAfterMs 7000,
        // and "-3" is clamped up to 1 and gives 1000.
        if (response.status.isSuccess()) return response.body()
        // Retry-After is given in seconds; clamp to 1..60 s and convert to milliseconds
        val retryAfterMs = response.headers[HttpHeaders.RetryAfter]?.trim()?.toLongOrNull()
            ?.coerceIn(1, 60)?.times(1_000)
        // Decoding the error body may fail for an empty or non-JSON reply. runCatching turns that
        // into a null code, so the status still reaches the caller.
        val errorCode = runCatching { response.body<MessagingErrorResponse>().code }.getOrNull()
        throw MessagingRemoteException(response.status, errorCode, retryAfterMs)
    }

    // Lists admission invites. Returns the decoded page on success; otherwise raises a remote error
    // carrying the service error code (if readable) and the Retry-After delay in milliseconds.
    suspend fun admissionInvites(limit: Int = 50): AdmissionInvitePage {
        // The limit is checked before any request is made. A value such as 0 or 201 throws
        // IllegalArgumentException with this message, and no network call happens.
        require(limit in 1..200) { "invalid_admission_invite_limit" }
        // The method is set inside the block. Its position after authenticate() does not matter,
        // because the builder is only sent once the block has finished.
        val response = client.request(messagingRestUrl(baseUrl, "/admin/admission/invites")) {
            authenticate()
            parameter("limit", limit)
            method = HttpMethod.Get
        }
        if (response.status.isSuccess()) {
            return response.body()
        }
        // An unreadable error body leaves the code null instead of replacing this exception. A
        // Retry-After sent as an HTTP date is not a number and gives null; "0" becomes 1000, "120"
        // becomes 60000.
        throw MessagingRemoteException(
            status = response.status,
            code = runCatching { response.body<MessagingErrorResponse>().code }.getOrNull(),
            // Retry-After seconds, clamped to 1..60, converted to milliseconds
            retryAfterMillis = response.headers[HttpHeaders.RetryAfter]
                ?.trim()
                ?.toLongOrNull()
                ?.coerceIn(1L, 60L)
                ?.times(1_000L),
        )
    }

    /**
     * Revokes one invite. The id must pass the resource id pattern before it is placed into the
     * path, so an id like "a/b" fails locally.
     */
    suspend fun revokeAdmissionInvite(
        invitationId: String,
    ): AdmissionInviteDto {
        val response =
            client.post(
                messagingRestUrl(baseUrl, "/admin/admission/invites/${checkedResourceId(invitationId)}/revoke"),
            ) {
                authenticate()
            }
        return if (response.status.isSuccess()) {
            response.body<AdmissionInviteDto>()
        } else {
            // Uses the file's retryAfterMillis helper, which applies the same
            // seconds-to-milliseconds clamp that other methods write inline.
            val retryAfterMillis = response.retryAfterMillis()
            // An unreadable error body leaves the error code unset.
            val errorCode = runCatching { response.body<MessagingErrorResponse>().code }.getOrNull()
            throw MessagingRemoteException(
                response.status,
                errorCode,
                retryAfterMillis,
            )
        }
    }

    // Posts a recovery request, reads the reply, and turns an error reply
    // into a MessagingRemoteException.
    suspend fun createPhoneRecovery(request: CreatePhoneRecoveryRequest): PhoneRecoveryDto {
        // The request body is serialized as JSON through whatever content conversion the
        // HttpClient has installed.
        val response = client.post(messagingRestUrl(baseUrl, "/admin/admission/recoveries")) {
            authenticate()
            contentType(ContentType.Application.Json)
            setBody(request)
        }
        if (response.status.isSuccess()) {
            return response.body<PhoneRecoveryDto>()
        }
        // A header of " 15 " is trimmed and parsed to 15, then kept as is, and gives 15000. A
        // header that is not a whole number gives null.
        val retryAfterMs = response.headers[HttpHeaders.RetryAfter]
            ?.trim()
            ?.toLongOrNull()
            ?.coerceIn(1, 60)
            ?.let { it * 1000L }
        val code = runCatching { response.body<MessagingErrorResponse>().code }.getOrNull()
        throw MessagingRemoteException(response.status, code, retryAfterMs)
    }

    // Lists phone recoveries; a non-success response becomes a MessagingRemoteException.
    suspend fun phoneRecoveries(limit: Int = 50): PhoneRecoveryPage {
        // Checked before the request, so an out-of-range limit never reaches the server.
        require(limit in 1..200) { "invalid_phone_recovery_limit" }
        // prepareGet only builds the statement, and execute() sends it. Without a block, the
        // returned response can be read afterward, just as with client.get.
        val response = client.prepareGet(messagingRestUrl(baseUrl, "/admin/admission/recoveries")) {
            authenticate()
            parameter("limit", limit)
        }.execute()
        if (response.status.isSuccess()) return response.body()
        // Retry-After in seconds, clamped to 1..60 and converted to milliseconds.
        val retryAfterMillis = response.headers[HttpHeaders.RetryAfter]
            ?.trim()
            ?.toLongOrNull()
            ?.coerceIn(1L, 60L)
            ?.times(1_000L)
        val code = runCatching { response.body<MessagingErrorResponse>().code }.getOrNull()
        throw MessagingRemoteException(response.status, code, retryAfterMillis)
    }

    /**
     * Only requestId is checked against the id pattern because it goes into the path. The otp goes
     * into the JSON body exactly as given.
     */
    suspend fun verifyPhoneRecovery(requestId: String, otp: String): PhoneRecoveryDto {
        val response = client.post(
            messagingRestUrl(
                baseUrl,
                "/admin/admission/recoveries/${checkedResourceId(requestId)}/verify",
            ),
        ) {
            authenticate(this)
            contentType(ContentType.Application.Json)
            setBody(VerifyPhoneRecoveryRequest(otp))
        }
        if (response.status.isSuccess()) return response.body()

        val retryAfterMillis = response.headers[HttpHeaders.RetryAfter]
            ?.trim()
            ?.toLongOrNull()
            ?.coerceIn(1L, 60L)
            ?.times(1_000L)
        val serverCode = runCatching {
            response.body<MessagingErrorResponse>().code
        }.getOrNull()
        throw MessagingRemoteException(
            status = response.status,
            code = serverCode,
            retryAfterMillis = retryAfterMillis,
        )
    }

    /**
     * Uses messagingBody, which decodes on success and otherwise throws the same
     * MessagingRemoteException the longer methods build inline.
     */
    suspend fun completePhoneRecovery(requestId: String): PhoneRecoveryDto =
        client.post(messagingRestUrl(baseUrl, "/admin/admission/recoveries/${requestId.checkedResourceId()}/complete")) {
            authenticate(this)
        }.messagingBody<PhoneRecoveryDto>()

    /**
     * Same shape as completePhoneRecovery: an authenticated POST with no body to the cancel path,
     * and the reply goes through messagingBody.
     */
    suspend fun cancelPhoneRecovery(requestId: String): PhoneRecoveryDto =
        client.post(messagingRestUrl(baseUrl, "/admin/admission/recoveries/${requestId.checkedResourceId()}/cancel")) {
            authenticate(this)
        }.messagingBody<PhoneRecoveryDto>()

    /**
     * The default limit here is 100, unlike the 50 used by the invite and recovery listings, and
     * it must stay within 1..200.
     */
    suspend fun tenantUsers(limit: Int = 100): TenantUserPage {
        require(limit in 1..200) { "invalid_tenant_user_limit" }
        // Here the URL is set inside the request block rather than passed to get(). The request
        // that goes out is the same.
        val response = client.get {
            url(messagingRestUrl(baseUrl, "/admin/tenant/users"))
            authenticate()
            parameter("limit", limit)
        }
        if (response.status.isSuccess()) return response.body()

        // Retry-After seconds, clamped to 1..60, as milliseconds
        val retryAfterMillis = response.headers[HttpHeaders.RetryAfter]
            ?.trim()
            ?.toLongOrNull()
            ?.coerceIn(1, 60)
            ?.times(1_000)

        val code = runCatching {
            response.body<MessagingErrorResponse>().code
        }.getOrNull()
        throw MessagingRemoteException(
            status = response.status,
            code = code,
            retryAfterMillis = retryAfterMillis,
        )
    }

    /**
     * The path id comes from request.deviceId, and the whole request, including that id, is also
     * sent as the JSON body. A deviceId that fails the pattern throws before sending.
     */
    public suspend fun registerPushEndpoint(request: RegisterPushEndpointRequest): PushEndpointDto =
        client.put(messagingRestUrl(baseUrl, "/push/endpoints/${checkedResourceId(request.deviceId)}")) {
            authenticate()
            contentType(ContentType.Application.Json)
            setBody(request)
        }.messagingBody()

    // Disables the push endpoint of a device. A failed response becomes a MessagingRemoteException
    // carrying the status, the server's error code if readable, and the Retry-After delay in milliseconds.
    suspend fun disablePushEndpoint(deviceId: String): PushEndpointDto {
        // DELETE with no body. The device id must match the resource id pattern.
        val response = client.delete(messagingRestUrl(baseUrl, "/push/endpoints/${checkedResourceId(deviceId)}")) {
            authenticate()
        }
        if (response.status.isSuccess()) return response.body()
        val retryAfter = response.headers[HttpHeaders.RetryAfter]
            ?.trim()
            ?.toLongOrNull()
            ?.coerceIn(1L, 60L)
            ?.times(1_000L)
        val errorCode = runCatching { response.body<MessagingErrorResponse>().code }.getOrNull()
        throw MessagingRemoteException(response.status, errorCode, retryAfter)
    }

    /**
     * Looks up a single push event by id. Error handling matches the other endpoints, with the
     * code and delay computed inline in the throw.
     */
    suspend fun resolvePushEvent(eventId: String): PushEventDto {
        val response = client.get(messagingRestUrl(baseUrl, "/push/events/${checkedResourceId(eventId)}")) {
            authenticate()
        }
        if (response.status.isSuccess()) {
            return response.body<PushEventDto>()
        } else {
            throw MessagingRemoteException(
                status = response.status,
                code = runCatching {
                    response.body<MessagingErrorResponse>().code
                }.getOrNull(),
                // Retry-After seconds, clamped to 1..60, converted to milliseconds
                retryAfterMillis = response.headers[HttpHeaders.RetryAfter]
                    ?.trim()
                    ?.toLongOrNull()
                    ?.coerceIn(1, 60)
                    ?.times(1_000),
            )
        }
    }

    /**
     * The session provider is called once here and the result is handed to requestWebSocketTicket,
     * which sets its own Authorization header rather than using authenticate().
     */
    suspend fun webSocketTicket(): WebSocketTicketResponse = requestWebSocketTicket(client, baseUrl, sessionProvider())

    /**
     * Lists rooms, optionally filtered by a search query.
     */
    suspend fun rooms(query: String? = null): RoomListResponse {
        // Example: null, "" and "   " all become null, so no query parameter is sent. "  team "
        // becomes "team".
        val normalizedQuery = query?.trim()?.takeIf(String::isNotEmpty)
        // The rule applies only to a non-empty trimmed query. 101 characters, or a tab or newline
        // inside the query, throws IllegalArgumentException before the request.
        require(normalizedQuery == null || (normalizedQuery.length <= 100 && normalizedQuery.none(Char::isISOControl))) { "invalid_messaging_search" }
        val response = client.get(messagingRestUrl(baseUrl, "/chats")) {
            authenticate(this)
            // The query parameter is added only when a normalized value exists, so the server sees
            // no query key at all for a blank search.
            normalizedQuery?.let { parameter("query", it) }
        }
        if (response.status.isSuccess()) {
            return response.body()
        }
        // Retry-After is given in seconds; clamp it to 1..60 and convert to milliseconds
        val retryAfterMs = response.headers[HttpHeaders.RetryAfter]
            ?.trim()
            ?.toLongOrNull()
            ?.coerceIn(1L, 60L)
            ?.times(1_000L)
        val code = runCatching { response.body<MessagingErrorResponse>().code }.getOrNull()
        throw MessagingRemoteException(response.status, code, retryAfterMs)
    }

    /**
     * Searches the messaging directory. A blank [query] is left out of the request; a non-blank
     * one must be at most 100 chars without control characters, and [limit] must be in 1..100.
     * A non-success response throws [MessagingRemoteException] with the error code, if readable,
     * and the Retry-After delay in milliseconds.
     */
    suspend fun directory(query: String? = null, limit: Int = 50): DirectoryPage {
        val trimmed = query?.trim()?.takeIf { it.isNotEmpty() }
        require(trimmed == null || (trimmed.length <= 100 && trimmed.all { !it.isISOControl() })) {
            "invalid_messaging_directory_search"
        }
        // Checked after the query, so a bad query is reported first when both are invalid. For
        // example, limit 150 fails while limit 100 passes.
        require(limit in 1..100) { "invalid_messaging_directory_limit" }
        val response = client.get(messagingRestUrl(baseUrl, "/directory")) {
            authenticate(this)
            // Both parameters go into the URL query string. Ktor encodes the query value, so
            // spaces and symbols are allowed as long as they are not control characters.
            trimmed?.let { parameter("query", it) }
            parameter("limit", limit)
        }
        if (response.status.isSuccess()) {
            return response.body<DirectoryPage>()
        }
        // Retry-After seconds are clamped to 1..60 and turned into milliseconds.
        val retryAfter = response.headers[HttpHeaders.RetryAfter]?.trim()?.toLongOrNull()?.coerceIn(1, 60)?.times(1000)
        val code = runCatching { response.body<MessagingErrorResponse>().code }.getOrNull()
        throw MessagingRemoteException(response.status, code, retryAfter)
    }

    /**
     * Reads the caller's block list. The error path is delegated to toMessagingRemoteException.
     */
    suspend fun blockedUsers(): BlockedUsersResponse {
        val response = client.get(
            messagingRestUrl(baseUrl, "/safety/blocks")
        ) {
            authenticate()
        }
        // The exception is built from this response and thrown here, so the body below is decoded
        // only after a 2xx status.
        if (!response.status.isSuccess()) throw response.toMessagingRemoteException()
        return response.body()
    }

    /**
     * Blocking is a PUT to the user's path with no body. The user id must pass the resource id
     * pattern.
     */
    suspend fun blockUser(userId: String): BlockedUserDto {
        val response = client.put(
            messagingRestUrl(baseUrl, "/safety/blocks/${checkedResourceId(userId)}")
        ) {
            authenticate()
        }
        if (!response.status.isSuccess()) throw response.toMessagingRemoteException()
        return response.body()
    }

    // Retry-After is read in seconds, clamped to 1..60 and converted to milliseconds.
    private suspend fun HttpResponse.toMessagingRemoteException(): MessagingRemoteException = MessagingRemoteException(
        status = status,
        code = runCatching { body<MessagingErrorResponse>().code }.getOrNull(),
        retryAfterMillis = headers[HttpHeaders.RetryAfter]
            ?.trim()
            ?.toLongOrNull()
            ?.coerceIn(1L, 60L)
            ?.times(1_000L)
    )

    /**
     * DELETE on the same path that blockUser PUTs to, with the reply decoded as StatusResponse
     * through messagingBody.
     */
    suspend fun unblockUser(userId: String): StatusResponse =
        client.delete(messagingRestUrl(baseUrl, "/safety/blocks/${checkedResourceId(userId)}")) {
            authenticate()
        }.messagingBody()

    // Posts a safety report and returns the parsed result on success; otherwise throws a
    // remote error carrying the server's error code and any Retry-After delay (1..60 s, in ms).
    suspend fun createSafetyReport(request: CreateSafetyReportRequest): SafetyReportDto {
        // The JSON body is the caller's report request, sent unchanged.
        val response = client.post(messagingRestUrl(baseUrl, "/safety/reports")) {
            authenticate()
            contentType(ContentType.Application.Json)
            setBody(request)
        }
        if (response.status.isSuccess()) return response.body()
        // This uses the range overload of coerceIn. It clamps exactly like coerceIn(1L, 60L), so
        // "90" gives 60000.
        val retryAfterMs = response.headers[HttpHeaders.RetryAfter]
            ?.trim()
            ?.toLongOrNull()
            ?.coerceIn(1L..60L)
            ?.times(1_000)
        // The error code comes from safeErrorCode, which yields null when the error body cannot be
        // decoded.
        throw MessagingRemoteException(
            response.status,
            response.safeErrorCode(),
            retryAfterMs,
        )
    }

    /**
     * POST to the same "/chats" path that rooms() reads with GET. Here the JSON body describes the
     * new room.
     */
    suspend fun createRoom(request: CreateRoomRequest): RoomDto {
        val response = client.post(messagingRestUrl(baseUrl, "/chats")) {
            authenticate()
            contentType(ContentType.Application.Json)
            setBody(request)
        }
        // The room is decoded as RoomDto, while the other room endpoints below decode
        // RoomDetailsDto.
        if (response.status.isSuccess()) {
            return response.body()
        } else {
            // Retry-After in seconds, clamped to 1..60 and converted to milliseconds
            val retryAfterMs = response.headers[HttpHeaders.RetryAfter]
                ?.trim()
                ?.toLongOrNull()
                ?.coerceIn(1L, 60L)
                ?.times(1_000L)
            val errorCode = runCatching {
                response.body<MessagingErrorResponse>().code
            }.getOrNull()
            throw MessagingRemoteException(
                status = response.status,
                code = errorCode,
                retryAfterMillis = retryAfterMs,
            )
        }
    }

    /**
     * Fetches one room. The id is checked before the URL is built inside the request block.
     */
    suspend fun roomDetails(roomId: String): RoomDetailsDto {
        val response = client.get {
            url(messagingRestUrl(baseUrl, "/chats/${checkedResourceId(roomId)}"))
            authenticate()
        }
        if (response.status.isSuccess()) return response.body()
        // Retry-After is read in seconds, clamped to 1..60 and turned into milliseconds.
        val retryAfterMillis = response.headers[HttpHeaders.RetryAfter]
            ?.trim()
            ?.toLongOrNull()
            ?.coerceIn(1L, 60L)
            ?.times(1000L)
        throw MessagingRemoteException(
            response.status,
            runCatching { response.body<MessagingErrorResponse>().code }.getOrNull(),
            retryAfterMillis,
        )
    }

    /**
     * Starts a call in a room. Only the media choice is sent, wrapped in a StartCallRequest body.
     */
    suspend fun startCall(roomId: String, media: CallMedia): CallInvitationDto {
        val response: HttpResponse =
            client.post {
                url(messagingRestUrl(baseUrl, "/chats/${checkedResourceId(roomId)}/calls"))
                authenticate()
                contentType(ContentType.Application.Json)
                // The request body carries just the media value given by the caller.
                setBody(StartCallRequest(media))
            }

        if (response.status.isSuccess()) {
            return response.body<CallInvitationDto>()
        }
        // Retry-After is given in seconds; clamp it and convert to milliseconds.
        val retryAfter =
            response.headers[HttpHeaders.RetryAfter]
                ?.trim()
                ?.toLongOrNull()
                ?.coerceIn(1L, 60L)
                ?.let { it * 1000L }
        // As in the other methods, a failed decode of the error body gives a null code rather than
        // a new exception.
        val errorCode = runCatching { response.body<MessagingErrorResponse>().code }.getOrNull()
        throw MessagingRemoteException(response.status, errorCode, retryAfter)
    }

    /**
     * Both ids must pass the id pattern because each becomes a path segment. The POST has no body.
     */
    suspend fun callJoinTicket(roomId: String, invitationId: String): CallJoinTicketDto =
        client.post(
            messagingRestUrl(
                baseUrl,
                "/chats/${checkedResourceId(roomId)}/calls/${checkedResourceId(invitationId)}/join-ticket"
            )
        ) {
            authenticate()
        }.messagingBody()

    /** Sends [action] as the answer to a call invitation in a room and returns the parsed response. */
    suspend fun respondToCall(
        roomId: String,
        invitationId: String,
        action: CallAction,
    ): CallResponseDto {
        val response = client.post(
            messagingRestUrl(
                baseUrl,
                "/chats/${roomId.checkedResourceId()}/calls/${invitationId.checkedResourceId()}/responses",
            ),
        ) {
            authenticate()
            contentType(ContentType.Application.Json)
            setBody(RespondCallRequest(action))
        }
        // messagingBody decodes a CallResponseDto on 2xx and otherwise throws
        // MessagingRemoteException with the status, the error code and the clamped Retry-After.
        return response.messagingBody<CallResponseDto>()
    }

    /**
     * Renames a room. The title goes into the JSON body as given, and only roomId is checked
     * against the id pattern.
     */
    suspend fun updateRoom(
        roomId: String,
        title: String,
    ): RoomDetailsDto {
        val response = client.put(messagingRestUrl(baseUrl, "/chats/${checkedResourceId(roomId)}")) {
            authenticate()
            contentType(ContentType.Application.Json)
            setBody(UpdateRoomRequest(title))
        }
        return if (response.status.isSuccess()) {
            response.body()
        } else {
            throw MessagingRemoteException(
                response.status,
                runCatching { response.body<MessagingErrorResponse>().code }.getOrNull(),
                // Retry-After in seconds, clamped to 1..60 and converted to milliseconds
                response.headers[HttpHeaders.RetryAfter]?.trim()?.toLongOrNull()?.coerceIn(1, 60)?.times(1_000),
            )
        }
    }

    suspend fun addRoomMember(
        roomId: String,
        userId: String,
    ): RoomDetailsDto {
        // userId is sent only in the JSON body, so it is not checked against the resource id
        // pattern. roomId is checked because it is in the path.
        val response = client.post(messagingRestUrl(baseUrl, "/chats/${checkedResourceId(roomId)}/members")) {
            authenticate()
            contentType(ContentType.Application.Json)
            setBody(AddRoomMemberRequest(userId = userId))
        }
        if (!response.status.isSuccess()) {
            // Retry-After is in seconds; clamp it and convert to milliseconds.
            val retryAfterMs = response.headers[HttpHeaders.RetryAfter]
                ?.trim()
                ?.toLongOrNull()
                ?.coerceIn(1L, 60L)
                ?.times(1_000L)
            val code = runCatching { response.body<MessagingErrorResponse>().code }.getOrNull()
            throw MessagingRemoteException(response.status, code, retryAfterMs)
        }
        return response.body()
    }

    // Sends a role change for a room member and reads the room details; any other status
    // is raised as a MessagingRemoteException with the server's error code and retry delay.
    suspend fun updateRoomMemberRole(
        roomId: String,
        userId: String,
        role: MemberRole,
    ): RoomDetailsDto {
        // PUT to a fixed "/members/role" path under the room. The target user and the new role
        // both travel in the body.
        val response: HttpResponse =
            client.put(messagingRestUrl(baseUrl, "/chats/${roomId.checkedResourceId()}/members/role")) {
                authenticate(this)
                contentType(ContentType.Application.Json)
                setBody(UpdateRoomMemberRoleRequest(userId = userId, role = role))
            }
        if (response.status.isSuccess()) return response.body()

        throw MessagingRemoteException(
            status = response.status,
            code = runCatching { response.body<MessagingErrorResponse>().code }.getOrNull(),
            retryAfterMillis =
                response.headers[HttpHeaders.RetryAfter]
                    ?.trim()
                    ?.toLongOrNull()
                    ?.coerceIn(1L, 60L)
                    ?.times(1_000L),
        )
    }

    suspend fun removeRoomMember(roomId: String, userId: String): RoomDetailsDto {
        // Removal is a POST to "/members/remove", with the user id in the JSON body.
        val response = client.post(messagingRestUrl(baseUrl, "/chats/${checkedResourceId(roomId)}/members/remove")) {
            authenticate()
            contentType(ContentType.Application.Json)
            // The body uses the same request type as addRoomMember and carries only the user id,
            // passed positionally.
            setBody(AddRoomMemberRequest(userId))
        }
        if (response.status.isSuccess()) return response.body()
        // Retry-After in seconds, clamped to 1..60 and converted to milliseconds
        val retryAfterMillis = response.headers[HttpHeaders.RetryAfter]
            ?.trim()
            ?.toLongOrNull()
            ?.coerceIn(1L, 60L)
            ?.times(1_000)
        val code = runCatching { response.body<MessagingErrorResponse>().code }.getOrNull()
        throw MessagingRemoteException(response.status, code, retryAfterMillis)
    }

    /**
     * Leaves a room. The request is built as an HttpStatement with no body.
     */
    suspend fun leaveRoom(
        roomId: String,
    ): RoomDetailsDto {
        val call =
            HttpStatement(
                HttpRequestBuilder().apply {
                    method = HttpMethod.Post
                    url(messagingRestUrl(baseUrl, "/chats/${checkedResourceId(roomId)}/leave"))
                    authenticate()
                },
                client,
            )
        // The statement is executed once, and messagingBody either decodes the details or throws.
        return call.execute().messagingBody<RoomDetailsDto>()
    }

    /**
     * Lists the registered devices. The method is set after the URL, which makes no difference to
     * the request sent.
     */
    suspend fun devices(): DeviceRegistryResponse {
        val call =
            HttpStatement(
                HttpRequestBuilder().apply {
                    url(messagingRestUrl(baseUrl, "/devices"))
                    authenticate()
                    method = HttpMethod.Get
                },
                client,
            )
        return call.execute().messagingBody<DeviceRegistryResponse>()
    }

    /**
     * PUT /devices/{deviceId}: returns the registered entry, or throws MessagingRemoteException
     * with the server's error code and any retry delay.
     */
    public suspend fun publishDevice(bundle: DevicePublicBundleDto): DeviceRegistryEntryDto {
        // The path id is taken from bundle.deviceId and must pass the pattern. The whole bundle is
        // sent as the body.
        val response = client.put(messagingRestUrl(baseUrl, "/devices/${bundle.deviceId.checkedResourceId()}")) {
            authenticate()
            contentType(ContentType.Application.Json)
            setBody(bundle)
        }
        if (response.status.isSuccess()) {
            return response.body<DeviceRegistryEntryDto>()
        }
        // Retry-After in seconds, clamped to 1..60 and converted to milliseconds.
        val retryAfterMillis =
            response.headers[HttpHeaders.RetryAfter]
                ?.trim()
                ?.toLongOrNull()
                ?.coerceIn(1L, 60L)
                ?.times(1000L)
        val code = runCatching { response.body<MessagingErrorResponse>().code }.getOrNull()
        throw MessagingRemoteException(response.status, code, retryAfterMillis)
    }

    /**
     * DELETE on the device path. On success the server's entry for the revoked device is decoded.
     */
    suspend fun revokeDevice(deviceId: String): DeviceRegistryEntryDto {
        val response = client.delete(messagingRestUrl(baseUrl, "/devices/${checkedResourceId(deviceId)}")) {
            authenticate()
        }
        if (response.status.isSuccess()) return response.body()
        // Retry-After is given in seconds; clamp to 1..60 and convert to milliseconds
        val retryAfter = response.headers[HttpHeaders.RetryAfter]?.trim()?.toLongOrNull()?.coerceIn(1, 60)?.times(1_000)
        val errorCode = runCatching { response.body<MessagingErrorResponse>().code }.getOrNull()
        throw MessagingRemoteException(response.status, errorCode, retryAfter)
    }

    public suspend fun claimRoomKeyPackages(
        roomId: String,
        requesterDeviceId: String,
        claimId: String,
    ): ClaimedKeyPackagesResponse {
        // roomId is checked for the path, and the two ids in the body are checked below too, so
        // all three must match the id pattern before sending.
        val response = client.post(messagingRestUrl(baseUrl, "/chats/${checkedResourceId(roomId)}/key-packages/claim")) {
            authenticate()
            contentType(ContentType.Application.Json)
            // checkedResourceId returns its argument unchanged when it passes, so the validated
            // ids are the ones serialized.
            setBody(ClaimKeyPackagesRequest(
                requesterDeviceId = checkedResourceId(requesterDeviceId),
                claimId = checkedResourceId(claimId),
            ))
        }
        // Below, 5.seconds.inWholeMilliseconds is 5000, the same result the other methods get by
        // multiplying by 1000.
        if (response.status.isSuccess()) return response.body()
        // Retry-After is read as whole seconds, clamped to 1..60 and passed on in milliseconds.
        throw MessagingRemoteException(
            status = response.status,
            code = runCatching { response.body<MessagingErrorResponse>().code }.getOrNull(),
            retryAfterMillis = response.headers[HttpHeaders.RetryAfter]?.trim()?.toLongOrNull()?.coerceIn(1, 60)?.seconds?.inWholeMilliseconds,
        )
    }

    // Posts the encryption setup for a room and returns the updated room; on a non-success status
    // throws a remote error carrying the server's error code and the Retry-After delay in milliseconds.
    suspend fun prepareEncryption(
        roomId: String,
        request: PrepareEncryptionRequest
    ): RoomDto {
        // The response is handled in a let block, so the whole if/else is the method's result. The
        // else branch always throws.
        return client
            .post(messagingRestUrl(baseUrl, "/chats/${roomId.checkedResourceId()}/security/e2ee/prepare")) {
                authenticate(this)
                contentType(ContentType.Application.Json)
                setBody(request)
            }
            .let { response ->
                if (response.status.isSuccess()) {
                    response.body<RoomDto>()
                } else {
                    val retryAfterMillis = response.headers[HttpHeaders.RetryAfter]
                        ?.trim()
                        ?.toLongOrNull()
                        ?.coerceIn(1L, 60L)
                        ?.times(1000L)
                    val code = runCatching { response.body<MessagingErrorResponse>().code }
                        .getOrNull()
                    throw MessagingRemoteException(response.status, code, retryAfterMillis)
                }
            }
    }

    suspend fun publishMlsControl(
        roomId: String,
        request: PublishMlsControlMessageRequest,
    ): List<MlsControlMessageDto> {
        // Publishes an MLS control message for a room. The reply is a list of stored control
        // messages.
        val response = client.post(
            messagingRestUrl(
                baseUrl,
                "/chats/${checkedResourceId(roomId)}/security/e2ee/control",
            ),
        ) {
            authenticate()
            contentType(ContentType.Application.Json)
            // requireValid() runs while the request is being built, so anything it throws stops
            // the call before it is sent. Its result is what gets serialized.
            setBody(request.requireValid())
        }
        if (response.status.isSuccess()) {
            // A successful reply is decoded as a JSON list of MlsControlMessageDto.
            return response.body<List<MlsControlMessageDto>>()
        }
        // Retry-After in seconds, clamped to 1..60 and converted to milliseconds
        val retryAfter = response.headers[HttpHeaders.RetryAfter]
            ?.trim()
            ?.toLongOrNull()
            ?.coerceIn(1, 60)
            ?.times(1_000L)
        val errorCode = runCatching { response.body<MessagingErrorResponse>().code }.getOrNull()
        throw MessagingRemoteException(response.status, errorCode, retryAfter)
    }

    public suspend fun mlsControlInbox(
        roomId: String,
        deviceId: String,
        afterSequence: Long = 0,
        limit: Int = 100,
    ): MlsControlInboxPage {
        // Both checks run before the request. For example, afterSequence -1 or limit 0 throw,
        // while afterSequence 0 and limit 200 are accepted.
        require(afterSequence >= 0) { "mls_after_sequence_invalid" }
        require(limit in 1..200) { "mls_control_page_limit_invalid" }
        return client.get(messagingRestUrl(baseUrl, "/chats/${checkedResourceId(roomId)}/security/e2ee/control")) {
            authenticate()
            // deviceId goes into the query string, yet it is still held to the resource id
            // pattern.
            parameter("deviceId", checkedResourceId(deviceId))
            parameter("afterSequence", afterSequence)
            parameter("limit", limit)
        }.messagingBody<MlsControlInboxPage>()
    }

    /**
     * Acknowledges control messages for a room. The request passes through requireValid() before
     * it is serialized.
     */
    suspend fun acknowledgeMlsControl(
        roomId: String,
        request: AcknowledgeMlsControlRequest,
    ): MlsControlAcknowledgementDto = client.post(messagingRestUrl(baseUrl, "/chats/${checkedResourceId(roomId)}/security/e2ee/control/ack")) {
        authenticate()
        contentType(ContentType.Application.Json)
        setBody(request.requireValid())
    }.messagingBody()

    /**
     * The room id is checked for the path. The request body is sent unchanged, and the reply is
     * decoded as RoomDto.
     */
    suspend fun confirmEncryptionReady(
        roomId: String,
        request: ConfirmEncryptionReadyRequest,
    ): RoomDto {
        val response = client.post(
            messagingRestUrl(baseUrl, "/chats/${roomId.checkedResourceId()}/security/e2ee/ready"),
        ) {
            authenticate()
            contentType(ContentType.Application.Json)
            setBody(request)
        }
        if (response.status.isSuccess()) {
            return response.body()
        }
        // Retry-After is taken in seconds, clamped to 1..60 and converted to milliseconds.
        val retryAfter = response.headers[HttpHeaders.RetryAfter]?.trim()?.toLongOrNull()?.coerceIn(1L, 60L)?.times(1000L)
        // An unreadable error body leaves the error code null.
        val errorCode = runCatching { response.body<MessagingErrorResponse>().code }.getOrNull()
        throw MessagingRemoteException(response.status, errorCode, retryAfter)
    }

    suspend fun activateEncryption(
        roomId: String,
        request: ActivateEncryptionRequest,
    ): RoomDto {
        // Named arguments are used here, but the URL is built the same way as in the other
        // methods.
        val response = client.post(
            messagingRestUrl(
                baseUrl = baseUrl,
                path = "/chats/${roomId.checkedResourceId()}/security/e2ee/activate",
            ),
        ) {
            authenticate(this)
            contentType(ContentType.Application.Json)
            setBody(request)
        }
        if (response.status.isSuccess()) return response.body()
        // Retry-After is given in seconds; it is clamped to 1..60 and passed on in milliseconds.
        val retryAfterMs = response.headers[HttpHeaders.RetryAfter]?.trim()?.toLongOrNull()?.coerceIn(1, 60)?.times(1_000)
        throw MessagingRemoteException(
            status = response.status,
            code = runCatching { response.body<MessagingErrorResponse>().code }.getOrNull(),
            retryAfterMillis = retryAfterMs,
        )
    }

    /**
     * Aborts the end-to-end encryption preparation of the given room and returns the room
     * as reported by the server.
     */
    public suspend fun abortEncryptionPreparation(roomId: String, request: AbortEncryptionPreparationRequest): RoomDto =
        client.post(messagingRestUrl(baseUrl, "/chats/${roomId.checkedResourceId()}/security/e2ee/abort")) {
            authenticate()
            contentType(ContentType.Application.Json)
            setBody(request)
        }.messagingBody<RoomDto>()

    suspend fun messages(roomId: String, cursor: String? = null, limit: Int = 50): MessagePage {
        // The page size is checked before the room id, so an invalid limit is reported even when
        // the room id is also invalid.
        require(limit in 1..100) { "invalid_messaging_page_limit" }
        val response = client.get(messagingRestUrl(baseUrl, "/chats/${checkedResourceId(roomId)}/messages")) {
            authenticate(this)
            // A null, empty or whitespace-only cursor is left out. A non-blank cursor is sent as
            // given, without trimming.
            cursor?.takeIf { it.isNotBlank() }?.let { parameter("cursor", it) }
            parameter("limit", limit)
        }
        if (!response.status.isSuccess()) {
            // Retry-After is read as seconds, clamped to 1..60 and turned into milliseconds.
            val retryAfterMs = response.headers[HttpHeaders.RetryAfter]
                ?.trim()
                ?.toLongOrNull()
                ?.coerceIn(1L, 60L)
                ?.times(1_000L)
            val code = runCatching { response.body<MessagingErrorResponse>().code }.getOrNull()
            throw MessagingRemoteException(response.status, code, retryAfterMs)
        }
        return response.body()
    }

    /** Searches standard messages by the normalized query. */
    public suspend fun searchStandardMessages(
        query: String,
        limit: Int = 50,
    ): MessageSearchPage {
        // The query is normalized before the limit is checked, and the normalized value, not the
        // raw input, is what the server receives.
        val normalizedQuery = MessageSearchValidation.normalize(query)
        // Search pages use the 1..100 range, the same as message pages and the directory.
        require(limit in 1..100) { "messaging_search_limit_invalid" }
        val response = client.post(messagingRestUrl(baseUrl, "/search/messages")) {
            authenticate()
            contentType(ContentType.Application.Json)
            setBody(MessageSearchRequest(query = normalizedQuery, limit = limit))
        }
        if (!response.status.isSuccess()) {
            val retryAfterMillis = response.headers[HttpHeaders.RetryAfter]
                ?.trim()
                ?.toLongOrNull()
                ?.coerceIn(minimumValue = 1L, maximumValue = 60L)
                ?.times(1_000)
            throw MessagingRemoteException(
                status = response.status,
                code = runCatching { response.body<MessagingErrorResponse>().code }.getOrNull(),
                retryAfterMillis = retryAfterMillis,
            )
        }
        return response.body()
    }

    suspend fun send(roomId: String, request: SendMessageRequest): MessageDto {
        // Validation runs before the room id check and before any network call, so an invalid
        // message never leaves the client.
        MessageContractValidation.validate(request)
        val response = client.post(
            messagingRestUrl(baseUrl, "/chats/${roomId.checkedResourceId()}/messages"),
        ) { authenticate(); contentType(ContentType.Application.Json); setBody(request) }
        if (response.status.isSuccess()) return response.body()
        val retryAfterMillis = response.headers[HttpHeaders.RetryAfter]
            ?.trim()
            ?.toLongOrNull()
            ?.coerceIn(1L, 60L)
            ?.times(1_000)
        throw MessagingRemoteException(
            response.status,
            runCatching { response.body<MessagingErrorResponse>().code }.getOrNull(),
            retryAfterMillis,
        )
    }

    /**
     * Asks the server for an upload grant. The returned AttachmentUploadDto carries the URL and
     * headers that uploadAttachment uses.
     */
    public suspend fun createAttachmentUpload(
        roomId: String,
        request: CreateAttachmentUploadRequest
    ): AttachmentUploadDto = client.post(
        urlString = messagingRestUrl(
            baseUrl,
            "/chats/${checkedResourceId(roomId)}/attachments"
        )
    ) {
        authenticate()
        contentType(ContentType.Application.Json)
        setBody(request)
    }.messagingBody()

    // Sends the bytes to the grant's upload URL with the headers the grant requires.
    public suspend fun uploadAttachment(grant: AttachmentUploadDto, bytes: ByteArray) {
        // An empty byte array throws before any request.
        require(bytes.isNotEmpty()) { "attachment_bytes_empty" }
        // The grant's URL is used exactly as returned, not joined with baseUrl. No bearer header
        // is added; only the grant's headers are sent.
        val response = client.put(grant.uploadUrl) {
            // Each required header from the grant is added by name and value.
            for ((name, value) in grant.requiredHeaders) header(name, value)
            setBody(bytes)
        }
        if (!response.status.isSuccess()) {
            // Every failed upload gets the same fixed error code. The server body and Retry-After
            // are not read here.
            throw MessagingRemoteException(
                response.status,
                "attachment_upload_failed"
            )
        }
    }

    suspend fun completeAttachmentUpload(
        roomId: String,
        attachmentId: String,
    ): PendingAttachmentDto {
        // Marks the uploaded attachment complete. Both ids must match the pattern because both
        // appear in the path.
        val response = client.post(
            messagingRestUrl(
                baseUrl,
                "/chats/${checkedResourceId(roomId)}/attachments/${checkedResourceId(attachmentId)}/complete",
            ),
        ) {
            authenticate(this)
            contentType(ContentType.Application.Json)
            // The body repeats the attachment id. It is the same string that passed the check,
            // because checkedResourceId returns its input.
            setBody(CompleteAttachmentUploadRequest(attachmentId))
        }
        if (!response.status.isSuccess()) {
            // Retry-After is given in seconds; clamp it and convert to milliseconds.
            val retryAfterMillis = response.headers[HttpHeaders.RetryAfter]
                ?.trim()
                ?.toLongOrNull()
                ?.coerceIn(1L, 60L)
                ?.times(1_000L)
            val errorCode = runCatching { response.body<MessagingErrorResponse>().code }.getOrNull()
            throw MessagingRemoteException(
                response.status,
                errorCode,
                retryAfterMillis,
            )
        }
        return response.body()
    }

    suspend fun downloadAttachment(
        attachmentId: String,
    ): ByteArray {
        // The id is checked once and reused for the path.
        val cleanId = checkedResourceId(attachmentId)
        val response = client.get(
            messagingRestUrl(baseUrl, "/attachments/$cleanId/content"),
        ) {
            // The reply is decoded straight into a ByteArray, which holds the whole attachment in
            // memory.
            authenticate(this)
        }
        return response.body()
    }

    /**
     * Same shape as downloadAttachment, but for the thumbnail path. The result is the raw bytes of
     * the reply.
     */
    suspend fun downloadAttachmentThumbnail(attachmentId: String): ByteArray =
        client.get(messagingRestUrl(baseUrl, "/attachments/${checkedResourceId(attachmentId)}/thumbnail")) {
            authenticate(this)
        }.body()

    /**
     * Deletes a message. The server's view of the message after deletion is decoded as MessageDto
     * through messagingBody.
     */
    suspend fun deleteMessage(roomId: String, messageId: String): MessageDto =
        client.delete(
            messagingRestUrl(
                baseUrl,
                "/chats/${checkedResourceId(roomId)}/messages/${checkedResourceId(messageId)}"
            )
        ) {
            authenticate(this)
        }.messagingBody<MessageDto>()

    /** Edits [messageId] in [roomId]. */
    public suspend fun editMessage(
        roomId: String,
        messageId: String,
        text: String,
    ): MessageDto {
        // Edits a message. The new text is sent in the body as given; both ids go into the path
        // and are checked.
        val response = client.put(
            messagingRestUrl(
                baseUrl,
                "/chats/${checkedResourceId(roomId)}/messages/${checkedResourceId(messageId)}",
            ),
        ) {
            authenticate(this)
            contentType(ContentType.Application.Json)
            setBody(EditMessageRequest(text))
        }
        if (response.status.isSuccess()) {
            return response.body<MessageDto>()
        }
        // Retry-After is given in seconds; clamp to 1..60 s and convert to milliseconds.
        val retryAfter = response.headers[HttpHeaders.RetryAfter]
            ?.trim()
            ?.toLongOrNull()
            ?.let { it.coerceIn(1L, 60L) * 1000L }
        val errorCode = runCatching { response.body<MessagingErrorResponse>().code }.getOrNull()
        throw MessagingRemoteException(response.status, errorCode, retryAfter)
    }

    /** PUT reaction: sends [emoji] with the [reacted] state for a message and returns the updated message. */
    suspend fun toggleReaction(
        roomId: String,
        messageId: String,
        emoji: String,
        reacted: Boolean = true,
    ): MessageDto =
        client.put(
            messagingRestUrl(baseUrl, "/chats/${checkedResourceId(roomId)}/messages/${checkedResourceId(messageId)}/reaction"),
        ) {
            authenticate(this)
            contentType(ContentType.Application.Json)
            // The reacted flag defaults to true, so a call without it asks for the reaction to be
            // present. Passing false sends the removal.
            setBody(ToggleReactionRequest(emoji = emoji, reacted = reacted))
            method = HttpMethod.Put
        }.let { response ->
            if (response.status.isSuccess()) {
                response.body()
            } else {
                // Retry-After in seconds, clamped to 1..60 and converted to milliseconds
                val retryAfter = response.headers[HttpHeaders.RetryAfter]
                    ?.trim()
                    ?.toLongOrNull()
                    ?.coerceIn(1L, 60L)
                    ?.times(1_000L)
                val errorCode = runCatching {
                    response.body<MessagingErrorResponse>().code
                }.getOrNull()
                throw MessagingRemoteException(
                    status = response.status,
                    code = errorCode,
                    retryAfterMillis = retryAfter,
                )
            }
        }

    /**
     * Marks `messageId` as read in `roomId` and returns the server's status reply.
     */
    suspend fun markRead(roomId: String, messageId: String): StatusResponse {
        val response: HttpResponse = client.put(
            messagingRestUrl(
                baseUrl,
                "/chats/${checkedResourceId(roomId)}/read",
            ),
        ) {
            authenticate(this)
            contentType(ContentType.Application.Json)
            // Only roomId is in the path and checked. messageId goes into the body without the id
            // pattern check.
            setBody(MarkReadRequest(messageId = messageId))
        }
        return if (response.status.isSuccess()) {
            response.body()
        } else {
            // Retry-After is read in seconds, clamped to 1..60 and turned into milliseconds.
            val retryAfterMs = response.headers[HttpHeaders.RetryAfter]
                ?.trim()
                ?.toLongOrNull()
                ?.let { it.coerceIn(1L, 60L) * 1000L }
            val errorCode = runCatching { response.body<MessagingErrorResponse>().code }.getOrNull()
            throw MessagingRemoteException(response.status, errorCode, retryAfterMs)
        }
    }

    /**
     * Marks a message as delivered in a chat room. A non-success reply is turned into a
     * [MessagingRemoteException].
     */
    suspend fun markDelivered(roomId: String, messageId: String): StatusResponse =
        client.put(messagingRestUrl(baseUrl, "/chats/${checkedResourceId(roomId)}/delivered")) {
            authenticate()
            contentType(ContentType.Application.Json)
            setBody(MarkDeliveredRequest(messageId))
        }.messagingBody<StatusResponse>()

    /**
     * Sets the mute preference of a room and returns the updated room.
     */
    suspend fun updatePreferences(roomId: String, muted: Boolean): RoomDto {
        val response = client.put(messagingRestUrl(baseUrl, "/chats/${checkedResourceId(roomId)}/preferences")) {
            authenticate()
            contentType(ContentType.Application.Json)
            setBody(UpdatePreferencesRequest(muted))
        }
        if (response.status.isSuccess()) return response.body()

        // Retry-After is read as seconds, clamped to 1..60 and converted to milliseconds.
        val retryAfterMs = response.headers[HttpHeaders.RetryAfter]
            ?.trim()
            ?.toLongOrNull()
            ?.coerceIn(1L, 60L)
            ?.times(1000L)
        // try/catch on Throwable plays the role of runCatching here, so any decode failure of the
        // error body yields a null code.
        val code = try {
            response.body<MessagingErrorResponse>().code
        } catch (_: Throwable) {
            null
        }
        throw MessagingRemoteException(response.status, code, retryAfterMs)
    }

    /**
     * The provider is called on every request, so a new or cleared session takes effect on the
     * next call without rebuilding the client.
     */
    private fun HttpRequestBuilder.authenticate() {
        header(HttpHeaders.Authorization, messagingBearerHeader(sessionProvider()))
    }

    /**
     * The member extension and this wrapper would share the same JVM signature, so this one gets a
     * distinct JVM name. Both forms can then be called as authenticate() or authenticate(this).
     */
    @JvmName("authenticateRequest")
    private fun authenticate(request: HttpRequestBuilder) = request.authenticate()
}

/**
 * Inline and reified so that body<T>() knows the target type at each call site. It is private to
 * this file, so class members and requestWebSocketTicket can use it.
 */
private suspend inline fun <reified T> HttpResponse.messagingBody(): T =
    if (status.isSuccess()) {
        body()
    } else {
        // Retry-After seconds, clamped to 1..60, converted to milliseconds
        val retryAfterMs = headers[HttpHeaders.RetryAfter]
            ?.trim()
            ?.toLongOrNull()
            ?.coerceIn(1L, 60L)
            ?.times(1_000L)
        // Read after the status check, so a 2xx reply is never decoded as an error body.
        val errorCode = runCatching { body<MessagingErrorResponse>().code }.getOrNull()
        throw MessagingRemoteException(
            status,
            errorCode,
            retryAfterMs,
        )
    }

// Retry-After in seconds, clamped to 1..60, returned in milliseconds.
private fun HttpResponse.retryAfterMillis(): Long? =
    headers[HttpHeaders.RetryAfter]
        ?.trim()
        ?.toLongOrNull()
        ?.coerceIn(1L, 60L)
        ?.times(1_000)

/**
 * Any failure while decoding the error body becomes null, so the caller always gets to build its
 * exception.
 */
private suspend fun HttpResponse.safeErrorCode(): String? =
    runCatching { body<MessagingErrorResponse>().code }.getOrNull()

/**
 * baseUrl is trimmed of trailing slashes again, so requestWebSocketTicket, which takes a base URL
 * from its caller, also joins without a double slash.
 */
private fun messagingRestUrl(baseUrl: String, path: String): String = baseUrl.trimEnd('/') + path

/**
 * Allows 1 to 128 ASCII letters, digits, underscores or hyphens. matches() tests the whole string,
 * so "ab-12" passes while "", "a.b", "a/b" and a 129-character id fail.
 */
private val ResourceIdPattern = Regex("[A-Za-z0-9_-]{1,128}")

// Ids become URL path segments, so anything but plain id characters fails before a request.
private fun String.checkedResourceId(): String = also {
    // Throws IllegalArgumentException with a fixed message and returns the same string when it
    // passes.
    require(ResourceIdPattern.matches(it)) { "invalid_messaging_resource_id" }
}

/**
 * The extension and this function would share the same JVM signature, so this one gets its own JVM
 * name. That lets both checkedResourceId(id) and id.checkedResourceId() be used.
 */
@JvmName("checkedResourceIdOf")
private fun checkedResourceId(id: String): String = id.checkedResourceId()

// Without a session the header is left out (Ktor skips a null header value).
private fun messagingBearerHeader(session: MessagingAuthSession?): String? = session?.let { "Bearer ${it.token}" }

/**
 * Takes the client, base URL and session explicitly instead of reading them from a
 * MessagingRestClient, so it can be called with any of the three.
 */
internal suspend fun requestWebSocketTicket(
    client: HttpClient,
    baseUrl: String,
    session: MessagingAuthSession?,
): WebSocketTicketResponse =
    client.post(messagingRestUrl(baseUrl, "/realtime/ticket")) {
        // The header is built from the given session, so a null session sends no Authorization
        // header. The reply goes through messagingBody like the other endpoints.
        header(HttpHeaders.Authorization, messagingBearerHeader(session))
    }.messagingBody()
