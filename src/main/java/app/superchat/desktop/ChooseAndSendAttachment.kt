package app.superchat.desktop

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.awt.FileDialog
import java.awt.Frame
import java.nio.file.Path

internal suspend fun DesktopController.chooseAndSendAttachment() {
    // The picker runs on IO; a null result sends nothing.
    withContext(Dispatchers.IO) {
        chooseAttachment()
    }?.let { sendAttachment(it) }
}

/** Asks for a file with the system dialog; null when the dialog is cancelled. */
internal fun chooseAttachment(): Path? {
    val dialog = FileDialog(null as Frame?, "Выберите файл", FileDialog.LOAD)
    dialog.isVisible = true
    val file = dialog.file ?: return null
    return Path.of(dialog.directory, file)
}
