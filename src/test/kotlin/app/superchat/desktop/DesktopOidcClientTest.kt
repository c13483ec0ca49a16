/*
 * Tests that DesktopOidcClient.refresh leaves a session alone until it is within a minute of
 * expiry, then posts a refresh_token grant and builds the new session from the reply. Each client
 * runs on a mock engine with a clock fixed at 1,000 s. Requests with a form body are treated as
 * token calls: they are recorded in forms and answered with the test's JSON. Every other request
 * gets a discovery document. The tests check the new expiry, the display name taken from token
 * claims, and the error codes for bad tokens or bad provider metadata.
 */
package app.superchat.desktop

import io.ktor.client.HttpClient
import io.ktor.client.engine.mock.MockEngine
import io.ktor.client.engine.mock.respond
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.forms.FormDataContent
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.formUrlEncode
import io.ktor.http.headersOf
import io.ktor.serialization.kotlinx.json.json
import java.util.Base64
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertSame
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json

class DesktopOidcClientTest {
    private val issuer = "http://issuer.test"
    /**
     * Every token-request form the mock engine received, URL-encoded, in arrival order; an empty
     * list means no token call was made.
     */
    private val forms = mutableListOf<String>()
    /**
     * Expires at 1,060, exactly 60 s after the fixed clock, so by default every refresh below
     * reaches the token endpoint; it has no id token, so its stored name is the last fallback.
     */
    private val session = DesktopOidcSession("a".repeat(40), "refresh-1", null, expiresAtEpochSeconds = 1_060, "Прежнее имя")

    /**
     * Builds an unsigned token of three dot-separated parts: a fixed header, the claims JSON as
     * unpadded base64url, and an empty signature.
     */
    private fun jwt(claims: String) = "e30.${Base64.getUrlEncoder().withoutPadding().encodeToString(claims.toByteArray())}."

    /** The client at 1,000 s, its provider answering [tokens] after a discovery naming [discoveryIssuer] and [tokenEndpoint]. */
    private fun oidc(tokens: String, discoveryIssuer: String = issuer, tokenEndpoint: String = "$issuer/token") = DesktopOidcClient(
        HttpClient(MockEngine { request ->
            val body = (request.body as? FormDataContent)?.let { forms += it.formData.formUrlEncode(); tokens }
                ?: """{"issuer":"$discoveryIssuer","authorization_endpoint":"$issuer/authorize","token_endpoint":"$tokenEndpoint"}"""
            respond(body, HttpStatusCode.OK, headersOf(HttpHeaders.ContentType, "application/json"))
        }) { install(ContentNegotiation) { json(Json { ignoreUnknownKeys = true }) } },
        DesktopConfig("http://api.test", issuer, "superchat-desktop", "http://call.test"),
        nowEpochSeconds = { 1_000 },
    )

    private fun refresh(tokens: String, from: DesktopOidcSession = session) = runBlocking { oidc(tokens).refresh(from) }

    @Test
    fun sessionIsRefreshedOnlyWithinAMinuteOfExpiry() {
        val tokens = """{"access_token":"${"b".repeat(40)}","expires_in":300,"id_token":"${jwt("""{"name":"Анна"}""")}"}"""
        // 1,061 is 61 s away, one second outside the window, so refresh must return this very
        // object and post nothing.
        val kept = session.copy(expiresAtEpochSeconds = 1_061)
        assertSame(kept, refresh(tokens, kept))
        assertEquals(emptyList(), forms)
        // At 1,060 the refresh happens: expiry becomes 1,000 + 300 = 1,300, the refresh token
        // stays refresh-1 because the reply carries none, and the name comes from the id token.
        assertEquals(
            DesktopOidcSession("b".repeat(40), "refresh-1", jwt("""{"name":"Анна"}"""), 1_300, "Анна"),
            refresh(tokens),
        )
        assertEquals(listOf("grant_type=refresh_token&client_id=superchat-desktop&refresh_token=refresh-1"), forms)
    }

    @Test
    fun displayNameComesFromTheIdTokenThenTheAccessTokenThenTheSession() {
        fun name(idToken: String?, accessToken: String = "c".repeat(40), previousIdToken: String? = null): String {
            val id = idToken?.let { ""","id_token":"$it"""" }.orEmpty()
            return refresh("""{"access_token":"$accessToken","expires_in":300$id}""", session.copy(idToken = previousIdToken)).displayName
        }
        // The name claim is trimmed before it is used.
        assertEquals("Борис", name(jwt("""{"name":" Борис ","preferred_username":"boris"}""")))
        // An 81-character name is refused, so preferred_username is used instead.
        assertEquals("boris", name(jwt("""{"name":"${"x".repeat(81)}","preferred_username":"boris"}""")))
        // With no id token in the reply, the session's previous id token is read.
        assertEquals("Вера", name(null, previousIdToken = jwt("""{"given_name":"Вера"}""")))
        // With no id token anywhere, the claims are read from the access token itself, since it
        // parses as a token.
        assertEquals("Вера", name(null, accessToken = jwt("""{"given_name":"Вера","pad":"${"p".repeat(20)}"}""")))
        // A reply id token that does not parse leaves the session's stored name in place.
        assertEquals("Прежнее имя", name("not-a-jwt"))
    }

    @Test
    fun tokensAndProviderEndpointsAreChecked() {
        fun failure(tokens: String, discoveryIssuer: String = issuer, tokenEndpoint: String = "$issuer/token", from: DesktopOidcSession = session) =
            assertFailsWith<IllegalArgumentException> { runBlocking { oidc(tokens, discoveryIssuer, tokenEndpoint).refresh(from) } }.message
        val valid = """{"access_token":"${"b".repeat(40)}","expires_in":300}"""
        // 31 characters is refused, while the 40-character token passes.
        assertEquals("desktop_oidc_access_token_invalid", failure(valid.replace("b".repeat(40), "b".repeat(31))))
        // A token containing spaces is refused as well.
        assertEquals("desktop_oidc_access_token_invalid", failure(valid.replace("b".repeat(40), "b b".repeat(20))))
        // 29 s and 3,601 s both lie outside the accepted lifetime, which includes 300 s.
        assertEquals("desktop_oidc_expiry_invalid", failure(valid.replace("300", "29")))
        assertEquals("desktop_oidc_expiry_invalid", failure(valid.replace("300", "3601")))
        // The discovery issuer must equal the configured one exactly; a trailing slash is enough
        // to fail.
        assertEquals("desktop_oidc_discovery_issuer_mismatch", failure(valid, discoveryIssuer = "$issuer/"))
        // The endpoint text begins with the issuer string but names another host, and it is
        // refused.
        assertEquals("desktop_oidc_token_invalid", failure(valid, tokenEndpoint = "$issuer.evil/token"))
        // A due session without a refresh token cannot be refreshed at all.
        assertEquals("desktop_oidc_refresh_missing", failure(valid, from = session.copy(refreshToken = null)))
    }
}
