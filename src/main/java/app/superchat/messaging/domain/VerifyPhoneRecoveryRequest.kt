package app.superchat.messaging.domain

import kotlinx.serialization.Serializable

/**
 * otp has no default, so decoding a body without it throws.
 */
@Serializable
/** OTP payload used to verify phone recovery. */
data class VerifyPhoneRecoveryRequest(
    val otp: String,
)
