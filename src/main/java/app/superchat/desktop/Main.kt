/*
 * Starts the Compose desktop application with the content held in MainComposableSingletons.
 */
package app.superchat.desktop

import androidx.compose.ui.window.application

fun main() = application(content = MainComposableSingletons.applicationContent)
