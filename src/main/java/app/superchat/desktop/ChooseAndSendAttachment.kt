package app.superchat.desktop

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun DesktopController.chooseAndSendAttachment() {
    // The picker runs on IO; a null result sends nothing.
    withContext(Dispatchers.IO) {
        chooseAttachment()
    }?.let { sendAttachment(it) }
}
