/*
 * Serializable wrapper that holds one page of directory users as a list.
 */
package app.superchat.messaging.domain

import kotlinx.serialization.Serializable

@Serializable
data class DirectoryPage(
    val users: List<DirectoryUserDto>,
)
