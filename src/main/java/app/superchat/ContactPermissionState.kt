/*
 * Enumerates the four states a contact permission can be in.
 */
package app.superchat

enum class ContactPermissionState {
    NotRequested,
    Granted,
    Denied,
    Revoked,
}
