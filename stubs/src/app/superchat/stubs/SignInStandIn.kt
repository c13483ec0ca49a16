// Stands in for the OIDC sign-in provider (plain stand-in): discovery, an authorization endpoint
// that approves at once as the user named by login_hint (else the default user), and a token
// endpoint for authorization_code (PKCE S256) and refresh_token. Its access tokens are the ones
// the messaging stand-in accepts.
package app.superchat.stubs

import io.ktor.http.*
import io.ktor.server.application.*
import io.ktor.server.request.*
import io.ktor.server.response.*
import io.ktor.server.routing.*
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.*

internal class SignInStandIn(private val settings: StubSettings) {
    var issuer = ""
    private class Grant(val user: StubUser, val clientId: String, val redirectUri: String, val challenge: String, val nonce: String?)
    private val codes = ConcurrentHashMap<String, Pair<Grant, Long>>()
    private val accessTokens = ConcurrentHashMap<String, Pair<StubUser, Long>>()
    private val refreshTokens = ConcurrentHashMap<String, Pair<StubUser, String>>()

    /** The user an unexpired access token was issued to, else null. */
    fun userFor(accessToken: String?): StubUser? =
        accessTokens[accessToken ?: return null]?.takeIf { it.second > nowSeconds() }?.first

    fun accessTokenFor(userId: String): String = newAccessToken(settings.users.first { it.id == userId })

    fun module(application: Application) = application.routing {
        get("/.well-known/openid-configuration") {
            call.respondJson(buildJsonObject {
                put("issuer", issuer)
                put("authorization_endpoint", "$issuer/authorize")
                put("token_endpoint", "$issuer/token")
                putJsonArray("response_types_supported") { add("code") }
                putJsonArray("grant_types_supported") { add("authorization_code"); add("refresh_token") }
                putJsonArray("code_challenge_methods_supported") { add("S256") }
                putJsonArray("subject_types_supported") { add("public") }
                putJsonArray("id_token_signing_alg_values_supported") { add("none") }
            })
        }
        get("/authorize") {
            val query = call.request.queryParameters
            val redirectUri = query["redirect_uri"].orEmpty()
            // Only a loopback redirect is honoured, as for a native app.
            if (!Regex("http://(127\\.0\\.0\\.1|localhost|\\[::1]):\\d+/.*").matches(redirectUri)) {
                return@get call.respondText("redirect_uri must be a loopback http URL", status = HttpStatusCode.BadRequest)
            }
            val login = query["login_hint"] ?: settings.defaultUser
            val user = settings.users.firstOrNull { it.id == login }
            val clientId = query["client_id"]
            val challenge = query["code_challenge"]
            val error = when {
                query["response_type"] != "code" -> "unsupported_response_type"
                // Any non-empty client_id is accepted here, and a missing one is still reported by
                // redirecting with invalid_request; under OAuth 2.0, a real provider rejects an
                // unknown or missing client_id and must not redirect back to the client.
                clientId.isNullOrEmpty() || challenge.isNullOrEmpty() || query["code_challenge_method"] != "S256" -> "invalid_request"
                user == null -> "access_denied"
                else -> null
            }
            val target = URLBuilder(redirectUri)
            if (error != null) {
                target.parameters.append("error", error)
            } else {
                val code = randomToken(32)
                codes[code] = Grant(user!!, clientId!!, redirectUri, challenge!!, query["nonce"]) to nowSeconds() + 120
                target.parameters.append("code", code)
            }
            query["state"]?.let { target.parameters.append("state", it) }
            call.respondRedirect(target.buildString())
        }
        post("/token") {
            val form = call.receiveParameters()
            val clientId = form["client_id"].orEmpty()
            val issued = when (form["grant_type"]) {
                "authorization_code" -> codes.remove(form["code"].orEmpty())
                    ?.takeIf { (grant, expiresAt) ->
                        expiresAt > nowSeconds() && grant.clientId == clientId && grant.redirectUri == form["redirect_uri"] &&
                            grant.challenge == sha256(form["code_verifier"].orEmpty())
                    }
                    ?.let { (grant) -> tokens(grant.user, clientId, grant.nonce, randomToken(32).also { refreshTokens[it] = grant.user to clientId }) }
                "refresh_token" -> form["refresh_token"]?.let { refreshToken ->
                    refreshTokens[refreshToken]?.takeIf { it.second == clientId }?.let { tokens(it.first, clientId, null, refreshToken) }
                }
                else -> return@post call.respondJson(buildJsonObject { put("error", "unsupported_grant_type") }, HttpStatusCode.BadRequest)
            }
            call.respondJson(issued ?: buildJsonObject { put("error", "invalid_grant") }, if (issued == null) HttpStatusCode.BadRequest else HttpStatusCode.OK)
        }
    }

    private fun tokens(user: StubUser, clientId: String, nonce: String?, refreshToken: String) = buildJsonObject {
        put("access_token", newAccessToken(user))
        put("token_type", "Bearer")
        put("expires_in", settings.tokenSeconds)
        put("refresh_token", refreshToken)
        // The request's scope parameter is never read, and every grant reports openid profile,
        // whereas OpenID Connect requires the authorization request to ask for the openid scope.
        put("scope", "openid profile")
        // Unsigned (alg none): the client only reads the name from the payload.
        val payload = buildJsonObject {
            put("iss", issuer); put("sub", user.id); put("aud", clientId); put("name", user.name)
            put("preferred_username", user.id); put("iat", nowSeconds()); put("exp", nowSeconds() + settings.tokenSeconds)
            nonce?.let { put("nonce", it) }
        }
        put("id_token", "${base64Url("""{"alg":"none","typ":"JWT"}""".toByteArray())}.${base64Url(payload.toString().toByteArray())}.")
    }

    private fun newAccessToken(user: StubUser) = randomToken(32).also { accessTokens[it] = user to nowSeconds() + settings.tokenSeconds }

    private suspend fun io.ktor.server.application.ApplicationCall.respondJson(body: JsonObject, status: HttpStatusCode = HttpStatusCode.OK) {
        response.header("Cache-Control", "no-store")
        respondText(body.toString(), ContentType.Application.Json, status)
    }
}

private val random = SecureRandom()

internal fun base64Url(bytes: ByteArray): String = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)

internal fun randomToken(bytes: Int): String = base64Url(ByteArray(bytes).also(random::nextBytes))

internal fun sha256(text: String): String = base64Url(MessageDigest.getInstance("SHA-256").digest(text.toByteArray()))
