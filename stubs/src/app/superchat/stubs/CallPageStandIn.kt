// Stands in for the call service's web page (plain stand-in): GET /call/<roomId>?invitation=<id>&media=<audio|video>,
// the address DesktopConfig.callUrl builds, answers with a page naming the room, invitation and media.
package app.superchat.stubs

import io.ktor.http.*
import io.ktor.server.application.*
import io.ktor.server.response.*
import io.ktor.server.routing.*

internal fun callPage(application: Application) = application.routing {
    get("/call/{roomId}") {
        val invitation = call.request.queryParameters["invitation"]
        val media = call.request.queryParameters["media"]
        if (invitation.isNullOrEmpty() || media !in setOf("audio", "video")) {
            return@get call.respondText("invitation and media=audio|video are required", status = HttpStatusCode.BadRequest)
        }
        fun String.html() = replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
        call.respondText(
            """
            <!doctype html><html lang="ru"><meta charset="utf-8"><title>Звонок superchat</title>
            <body><h1>${if (media == "audio") "Аудиозвонок" else "Видеозвонок"}</h1>
            <p>Комната: ${call.parameters["roomId"].orEmpty().html()}</p><p>Приглашение: ${invitation.html()}</p></body></html>
            """.trimIndent(),
            ContentType.Text.Html.withParameter("charset", "utf-8"),
        )
    }
}
