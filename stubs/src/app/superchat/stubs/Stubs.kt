// Starts the stand-ins for the hosts this machine lacks, each on its own loopback port: the sign-in
// provider (SignInStandIn.kt), the superchat messaging server (MessagingStandIn.kt) and the call
// page (CallPageStandIn.kt). Settings and commands: stubs/README.md.
package app.superchat.stubs

import io.ktor.server.application.Application
import io.ktor.server.cio.CIO
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.embeddedServer
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json

class StubUser(val id: String, val name: String)

class StubSettings(
    val users: List<StubUser>,
    val admins: Set<String>,
    val defaultUser: String,
    val tokenSeconds: Long,
) {
    companion object {
        /** Each setting comes from its system property, else its environment variable, else the default. */
        fun fromSystem() = StubSettings(
            users = setting("superchat.stubs.users", "SUPERCHAT_STUBS_USERS", "anna=Анна Смирнова,boris=Борис Волков,vera=Вера Кузнецова")
                .split(',').map { it.split('=', limit = 2) }.map { (id, name) -> StubUser(id.trim(), name.trim()) },
            admins = setting("superchat.stubs.admins", "SUPERCHAT_STUBS_ADMINS", "anna").split(',').map { it.trim() }.toSet(),
            defaultUser = setting("superchat.stubs.defaultUser", "SUPERCHAT_STUBS_DEFAULT_USER", "anna"),
            tokenSeconds = setting("superchat.stubs.tokenSeconds", "SUPERCHAT_STUBS_TOKEN_SECONDS", "3600").toLong(),
        )
    }
}

internal fun setting(property: String, variable: String, default: String): String =
    System.getProperty(property) ?: System.getenv(variable) ?: default

internal val StubJson = Json { encodeDefaults = true; ignoreUnknownKeys = true }

internal fun nowSeconds(): Long = System.currentTimeMillis() / 1000

/** The three stand-ins running in this process; close stops them. */
class RunningStubs internal constructor(
    val messagingUrl: String,
    val issuer: String,
    val callBaseUrl: String,
    private val signIn: SignInStandIn,
    private val servers: List<EmbeddedServer<*, *>>,
) : AutoCloseable {
    /** An access token for [userId] as the token endpoint gives it, for tests that act as a second user. */
    fun accessToken(userId: String): String = signIn.accessTokenFor(userId)

    override fun close() = servers.forEach { it.stop(100, 1_000) }
}

/** Starts all three on 127.0.0.1; port 0 picks a free one. */
fun startStubs(
    messagingPort: Int = 0,
    oidcPort: Int = 0,
    callPort: Int = 0,
    settings: StubSettings = StubSettings.fromSystem(),
): RunningStubs {
    val signIn = SignInStandIn(settings)
    val messaging = MessagingStandIn(settings, signIn)
    val (oidcServer, issuer) = serve(oidcPort) { signIn.module(this) }
    val (callServer, callBaseUrl) = serve(callPort) { callPage(this) }
    val (messagingServer, messagingUrl) = serve(messagingPort) { messaging.module(this) }
    signIn.issuer = issuer
    messaging.baseUrl = messagingUrl
    messaging.callBaseUrl = callBaseUrl
    return RunningStubs(messagingUrl, issuer, callBaseUrl, signIn, listOf(messagingServer, oidcServer, callServer))
}

private fun serve(port: Int, module: Application.() -> Unit): Pair<EmbeddedServer<*, *>, String> {
    val server = embeddedServer(CIO, port = port, host = "127.0.0.1", module = module).start(wait = false)
    return server to "http://127.0.0.1:${runBlocking { server.engine.resolvedConnectors().first().port }}"
}

fun main() {
    fun port(name: String, variable: String, default: Int) = setting("superchat.stubs.$name", variable, "$default").toInt()
    val stubs = startStubs(
        messagingPort = port("messagingPort", "SUPERCHAT_STUBS_MESSAGING_PORT", 8480),
        oidcPort = port("oidcPort", "SUPERCHAT_STUBS_OIDC_PORT", 8481),
        callPort = port("callPort", "SUPERCHAT_STUBS_CALL_PORT", 8482),
    )
    Runtime.getRuntime().addShutdownHook(Thread(stubs::close))
    println("superchat stand-ins: messaging ${stubs.messagingUrl}, sign-in ${stubs.issuer}, call page ${stubs.callBaseUrl}")
    Thread.currentThread().join()
}
