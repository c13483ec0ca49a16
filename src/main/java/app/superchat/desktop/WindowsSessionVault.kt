/*
 * Stores one DesktopOidcSession as JSON in a single file so it survives restarts. save writes the
 * file, load reads it back, and clear deletes it, after which load gives null again. Whether the
 * file exists is the only thing that marks a stored session.
 */
package app.superchat.desktop

import java.nio.file.Files
import java.nio.file.Path
import kotlinx.serialization.json.Json

/**
 * Keeps the serialized session in one file under the user's application-data folder: %APPDATA%
 * where it is set, else $XDG_DATA_HOME, else ~/.local/share.
 */
class WindowsSessionVault(
    private val file: Path = defaultSessionFile(),
) {
    fun save(session: DesktopOidcSession) {
        // toAbsolutePath gives even a bare file name a parent folder, and every missing folder
        // above the file is created before the write.
        Files.createDirectories(file.toAbsolutePath().parent)
        Files.writeString(file, Json.encodeToString(DesktopOidcSession.serializer(), session))
    }

    /**
     * A missing, unreadable or malformed file gives null.
     */
    fun load(): DesktopOidcSession? =
        runCatching { Json.decodeFromString(DesktopOidcSession.serializer(), Files.readString(file)) }.getOrNull()

    fun clear() {
        Files.deleteIfExists(file)
    }

    private companion object {
        fun defaultSessionFile(): Path {
            val dataDirectory = System.getenv("APPDATA")?.let { Path.of(it) }
                ?: System.getenv("XDG_DATA_HOME")?.let { Path.of(it) }
                ?: Path.of(System.getProperty("user.home"), ".local", "share")
            return dataDirectory.resolve("superchat").resolve("session.json")
        }
    }
}
