/*
 * Checks how DesktopController screens attachment files, and the rules for thumbnails. The first
 * test points the controller at a loopback HTTP server that counts requests and fails every one. A
 * rejected file therefore shows an error with zero requests, while an accepted file costs exactly
 * one. The second test feeds encoded images and attachment records to isSafeAttachmentThumbnail
 * and isAttachmentThumbnailCandidate.
 */
package app.superchat.desktop

import app.superchat.SuperchatAction
import app.superchat.messaging.domain.AttachmentDto
import app.superchat.messaging.domain.AttachmentKind
import com.sun.net.httpserver.HttpServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.RandomAccessFile
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.file.Files
import java.util.concurrent.atomic.AtomicInteger
import javax.imageio.ImageIO
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.rules.TemporaryFolder

class AttachmentChecksTest {
    @get:Rule
    val folder = TemporaryFolder()

    @Test
    fun attachmentNameTypeAndSizeAreCheckedBeforeAnyRequest() = runBlocking {
        val requests = AtomicInteger()
        // Port 0 lets the system pick a free port. Each request is counted, then answered 500 with
        // no body.
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/") { exchange ->
            requests.incrementAndGet()
            exchange.sendResponseHeaders(500, -1)
            exchange.close()
        }
        server.start()
        val base = "http://127.0.0.1:${server.address.port}"
        // All four configured addresses point at the counting server, and the vault file lives in
        // the temporary folder.
        val controller = DesktopController(
            DesktopConfig(base, base, "superchat-desktop", base),
            WindowsSessionVault(folder.root.toPath().resolve("session.json")),
        )
        try {
            suspend fun send(name: String, size: Long): String? {
                // A fresh folder for each call keeps files with equal names from colliding.
                val path = folder.newFolder().toPath().resolve(name)
                // setLength makes a file of exactly size bytes without writing any content; a size
                // of 0 leaves it empty.
                RandomAccessFile(path.toFile(), "rw").use { it.setLength(size) }
                // Clearing first means the error read afterwards can only come from this send.
                controller.dispatch(SuperchatAction.ClearError)
                controller.sendAttachmentFile(path, "r1")
                return controller.state.value.errorMessage
            }
            val rejected = "Не удалось выполнить операцию."
            // A name holding a backslash, an .exe file, an empty file and a file one byte past 25
            // MiB are all refused.
            assertEquals(rejected, send("a\\b.txt", 10))
            assertEquals(rejected, send("tool.exe", 10))
            assertEquals(rejected, send("empty.txt", 0))
            assertEquals(rejected, send("big.pdf", 25L * 1024 * 1024 + 1))
            // None of the four refused files reached the server, so the checks run before any
            // request.
            assertEquals(0, requests.get())
            // A file that passes every check reaches the server (which fails it here).
            assertEquals("Сервер временно не выполнил запрос.", send("Отчёт.PDF", 25L * 1024 * 1024))
            // Exactly 25 MiB (26,214,400 bytes) with an uppercase extension passes. The server's
            // 500 then produces a different message.
            assertEquals(1, requests.get())
        } finally {
            controller.close()
            server.stop(0)
        }
    }

    @Test
    fun onlyASmallDecodableJpegOrPngThumbnailIsSafe() {
        fun image(width: Int, height: Int, format: String) = ByteArrayOutputStream().also {
            ImageIO.write(BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), format, it)
        }.toByteArray()
        assertTrue(isSafeAttachmentThumbnail(image(64, 48, "png")))
        assertTrue(isSafeAttachmentThumbnail(image(64, 48, "jpg")))
        assertFalse(isSafeAttachmentThumbnail(image(64, 48, "gif")))
        assertFalse(isSafeAttachmentThumbnail(image(4_000, 1, "png")))
        assertFalse(isSafeAttachmentThumbnail(image(64, 48, "png").copyOf(40)))
        assertFalse(isSafeAttachmentThumbnail(ByteArray(0)))

        // An Image with type image/png is a candidate. Switching it to image/gif, or to a PDF
        // Document, disqualifies it.
        val photo = AttachmentDto("a1", AttachmentKind.Image, "photo.png", "image/png", 10)
        assertTrue(isAttachmentThumbnailCandidate(photo))
        assertFalse(isAttachmentThumbnailCandidate(photo.copy(contentType = "image/gif")))
        assertFalse(isAttachmentThumbnailCandidate(photo.copy(kind = AttachmentKind.Document, contentType = "application/pdf")))
    }
}
