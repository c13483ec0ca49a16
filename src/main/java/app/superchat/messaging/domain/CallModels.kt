/*
 * Holds the string constant that identifies the LiveKit call provider.
 */
package app.superchat.messaging.domain

const val LiveKitProviderId = "livekit"
