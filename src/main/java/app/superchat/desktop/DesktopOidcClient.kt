/*
 * Runs an OIDC sign-in for a desktop app and renews its tokens. authorize checks the issuer's
 * discovery document, builds a PKCE verifier, challenge and random state, and starts a one-thread
 * loopback listener. It then opens the system browser at the authorization endpoint, waits for the
 * redirect to deliver a code, and trades that code at the token endpoint. refresh uses the same
 * discovery check but sends a refresh_token grant. Both paths end in toSession, which validates
 * the response and carries forward the earlier refresh token, ID token and display name when the
 * server omits them.
 */
package app.superchat.desktop

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.forms.submitForm
import io.ktor.client.request.get
import io.ktor.http.Parameters
import java.awt.Desktop
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URI
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.util.Base64
import java.util.concurrent.Executors
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Desktop OIDC authorization-code flow with PKCE and a loopback callback.
 *
 * The callback server is bound to the loopback interface on an ephemeral port.
 */
internal class DesktopOidcClient(
  private val http: HttpClient,
  private val config: DesktopConfig,
  private val random: SecureRandom = SecureRandom(),
  private val nowEpochSeconds: () -> Long = { Instant.now().epochSecond },
) {
  // Raw query values from the redirect; each is null when the browser request lacks that
  // parameter.
  private data class Callback(
    val code: String?,
    val state: String?,
    val error: String?,
  )

  suspend fun authorize(): DesktopOidcSession {
    val discovery = discovery()
    /**
     * 64 random bytes encode to 86 unpadded base64url characters.
     */
    val verifier = randomUrlToken(64)
    /**
     * S256 challenge: the unpadded base64url SHA-256 of the ASCII verifier, which exchange later
     * proves by sending the verifier itself.
     */
    val challenge =
      Base64.getUrlEncoder()
        .withoutPadding()
        .encodeToString(
          MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray(Charsets.US_ASCII)))
    /**
     * Kept only in memory and compared against the state the redirect returns.
     */
    val expectedState = randomUrlToken(32)
    /**
     * Completed on the listener thread and awaited below; only the first complete call takes
     * effect, so a later request cannot replace the first result.
     */
    val callback = CompletableDeferred<Callback>()
    val executor =
      Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "superchat-oidc-loopback").apply {
          // A daemon thread cannot keep the JVM alive if the listener is left running.
          isDaemon = true
        }
      }
    /**
     * Port 0 lets the OS pick a free port, read back below through server.address.
     */
    val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 1)
    server.executor = executor
    /**
     * The handler answers the browser first, then hands the parsed parameters to the waiting
     * coroutine.
     */
    server.createContext(CallbackPath) { exchange -> callback.complete(readCallback(exchange)) }
    server.start()
    try {
      // Uses the real bound port; exchange sends this exact string again as redirect_uri.
      val redirectUri = "http://127.0.0.1:${server.address.port}$CallbackPath"
      // Each name and value is percent-encoded, joined with & and appended after ?; the nonce is
      // fresh per attempt and not kept.
      val authorizationUri =
        URI.create(
          "${discovery.authorizationEndpoint}?" +
            listOf(
              "client_id" to config.oidcClientId,
              "redirect_uri" to redirectUri,
              "response_type" to "code",
              "scope" to "openid profile",
              "state" to expectedState,
              "nonce" to randomUrlToken(24),
              "code_challenge" to challenge,
              "code_challenge_method" to "S256",
            ).joinToString("&") { (key, value) -> "${key.urlEncoded()}=${value.urlEncoded()}" })
      // Throwing here still reaches finally, so the listener is stopped.
      if (!Desktop.isDesktopSupported() ||
        !Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
        throw IllegalArgumentException("desktop_system_browser_unavailable")
      }
      // browse may block while the OS launches a browser, so it runs on the IO dispatcher.
      withContext(Dispatchers.IO) {
        Desktop.getDesktop().browse(authorizationUri)
      }
      // Waits at most 180 seconds; on expiry withTimeout throws and finally tears the listener
      // down.
      val result = withTimeout(AuthorizationTimeoutMillis) { callback.await() }
      // A provider error such as access_denied surfaces as desktop_oidc_access_denied.
      if (result.error != null) throw IllegalArgumentException("desktop_oidc_${result.error}")
      // A missing state fails requireNotNull; a differing one fails the comparison, so only a
      // redirect carrying this call's state is accepted.
      require(secureEquals(requireNotNull(result.state), expectedState)) {
        "desktop_oidc_state_invalid"
      }
      val code = result.code ?: throw IllegalArgumentException("desktop_oidc_code_missing")
      return exchange(discovery, code, redirectUri, verifier)
    } finally {
      // Stops immediately with no grace delay, on success, failure or timeout alike.
      server.stop(0)
      executor.shutdownNow()
    }
  }

  suspend fun refresh(session: DesktopOidcSession): DesktopOidcSession {
    // Keeps the session while more than 60 seconds remain: with now 1000, expiry 1061 is returned
    // as is, expiry 1060 is refreshed.
    if (session.expiresAtEpochSeconds > nowEpochSeconds() + RefreshSkewSeconds) return session
    val refreshToken =
      session.refreshToken ?: throw IllegalArgumentException("desktop_oidc_refresh_missing")
    val discovery = discovery()
    val response =
      http.submitForm(
        url = discovery.tokenEndpoint,
        formParameters =
          Parameters.build {
            append("grant_type", "refresh_token")
            append("client_id", config.oidcClientId)
            append("refresh_token", refreshToken)
          })
    val token = response.body<TokenResponse>()
    // When the response omits a refresh or ID token, the ones passed here are kept.
    return token.toSession(
      now = nowEpochSeconds(),
      previousRefreshToken = refreshToken,
      previousIdToken = session.idToken,
      previousDisplayName = session.displayName,
    )
  }

  // Accepts the document only when its issuer equals the configured issuer exactly and both
  // endpoints start with that issuer plus a slash.
  private suspend fun discovery(): OidcDiscovery {
    val response = http.get("${config.oidcIssuer}/.well-known/openid-configuration")
    val document = response.body<OidcDiscovery>()
    require(document.issuer == config.oidcIssuer) { "desktop_oidc_discovery_issuer_mismatch" }
    require(document.authorizationEndpoint.startsWith("${config.oidcIssuer}/")) {
      "desktop_oidc_authorize_invalid"
    }
    require(document.tokenEndpoint.startsWith("${config.oidcIssuer}/")) {
      "desktop_oidc_token_invalid"
    }
    return document
  }

  private suspend fun exchange(
    discovery: OidcDiscovery,
    code: String,
    redirectUri: String,
    verifier: String,
  ): DesktopOidcSession {
    val response =
      http.submitForm(
        url = discovery.tokenEndpoint,
        formParameters =
          Parameters.build {
            append("grant_type", "authorization_code")
            append("client_id", config.oidcClientId)
            append("code", code)
            append("redirect_uri", redirectUri)
            append("code_verifier", verifier)
          })
    // A fresh sign-in has no earlier values, so all previous fields default to null.
    return response.body<TokenResponse>().toSession(nowEpochSeconds())
  }

  private fun TokenResponse.toSession(
    now: Long,
    previousRefreshToken: String? = null,
    previousIdToken: String? = null,
    previousDisplayName: String? = null,
  ): DesktopOidcSession {
    // Access token must be 32 to 16,384 characters with no whitespace.
    require(accessToken.length in 32..16_384 && accessToken.none { it.isWhitespace() }) {
      "desktop_oidc_access_token_invalid"
    }
    // expires_in must lie in 30..3600; with now 1000 and expires_in 3600 the session expires at
    // 4600.
    require(expiresIn in 30..3_600) { "desktop_oidc_expiry_invalid" }
    val effectiveIdToken = idToken ?: previousIdToken
    // Tries the ID token, then the access token when it parses as a JWT, then the previous name,
    // then a fixed fallback; the result is cut to 80 characters.
    val displayName =
      effectiveIdToken?.displayNameFromJwt()
        ?: accessToken.displayNameFromJwt()
        ?: previousDisplayName
        ?: "Пользователь superchat"
    return DesktopOidcSession(
      accessToken = accessToken,
      refreshToken = refreshToken ?: previousRefreshToken,
      idToken = effectiveIdToken,
      expiresAtEpochSeconds = now + expiresIn,
      displayName = displayName.take(80),
    )
  }

  // Returns an unpadded base64url string of about 4/3 the byte count, e.g. 24 bytes give 32
  // characters.
  private fun randomUrlToken(bytes: Int): String =
    ByteArray(bytes)
      .also { random.nextBytes(it) }
      .let { Base64.getUrlEncoder().withoutPadding().encodeToString(it) }

  private fun readCallback(exchange: HttpExchange): Callback {
    val query =
      exchange.requestURI.rawQuery.orEmpty()
        .split('&')
        .mapNotNull { part ->
          val separator = part.indexOf('=')
          // Parts with no '=' or an empty name are dropped; for a repeated name toMap keeps the
          // last value.
          if (separator <= 0) null else part.substring(0, separator).urlDecoded() to part.substring(separator + 1).urlDecoded()
        }
        .toMap()
    // Chooses only the page text and a status of 200 or 400; the raw values are returned either
    // way.
    val success = query["code"] != null && query["error"] == null
    val body =
      if (success) {
        "Вход выполнен. Можно вернуться в приложение superchat."
      } else {
        "Вход не завершён. Вернитесь в приложение superchat и попробуйте ещё раз."
      }
    val html =
      """
            <!doctype html><html lang="ru"><meta charset="utf-8"><title>superchat</title>
            <body style="font-family:system-ui;background:#fff8f5;color:#211a26;padding:48px">
            <main style="max-width:560px;margin:auto;background:white;padding:32px;border-radius:20px">
            <h1 style="color:#6b3df5;font-weight:400">su<strong>perch</strong>at</h1><p>$body</p></main></body></html>
        """.trimIndent().toByteArray()
    exchange.responseHeaders.set("Content-Type", "text/html; charset=utf-8")
    // Tells the browser not to store this response.
    exchange.responseHeaders.set("Cache-Control", "no-store")
    // The length is the byte count of the UTF-8 HTML, matching the bytes written next.
    exchange.sendResponseHeaders(if (success) 200 else 400, html.size.toLong())
    exchange.responseBody.use { it.write(html) }
    exchange.close()
    return Callback(query["code"], query["state"], query["error"])
  }

  // URLEncoder does form encoding, where a space becomes +; a literal + is already %2B, so this
  // replace only turns spaces into %20.
  private fun String.urlEncoded(): String =
    URLEncoder.encode(this, Charsets.UTF_8).replace("+", "%20")

  private fun String.urlDecoded(): String = URLDecoder.decode(this, Charsets.UTF_8)

  // Reads the second dot-separated segment as base64url JSON; a missing segment, bad base64,
  // non-object JSON or non-primitive claim all end in null through runCatching.
  private fun String.displayNameFromJwt(): String? =
    runCatching {
      val payload = split('.')[1]
      val decoded = Base64.getUrlDecoder().decode(payload).decodeToString()
      val claims = Json.parseToJsonElement(decoded).jsonObject
      // Claims are read lazily, so the first acceptable one wins.
      sequenceOf("name", "preferred_username", "given_name")
        .mapNotNull { key -> claims[key]?.jsonPrimitive?.content?.trim() }
        .firstOrNull { it.isNotEmpty() && it.length <= 80 && it.none(Char::isISOControl) }
    }.getOrNull()

  // MessageDigest.isEqual takes time that does not depend on where the bytes first differ.
  private fun secureEquals(left: String, right: String): Boolean =
    MessageDigest.isEqual(left.toByteArray(Charsets.UTF_8), right.toByteArray(Charsets.UTF_8))

  @Serializable
  private data class OidcDiscovery(
    val issuer: String,
    @SerialName("authorization_endpoint") val authorizationEndpoint: String,
    @SerialName("token_endpoint") val tokenEndpoint: String,
  )

  // access_token and expires_in are required; refresh and ID tokens default to null when absent.
  @Serializable
  private data class TokenResponse(
    @SerialName("access_token") val accessToken: String,
    @SerialName("refresh_token") val refreshToken: String? = null,
    @SerialName("id_token") val idToken: String? = null,
    @SerialName("expires_in") val expiresIn: Long,
  )

  companion object {
    // Used both to register the listener context and to build the redirect URI, so the two always
    // agree.
    private const val CallbackPath = "/oauth/callback"
    private const val AuthorizationTimeoutMillis = 180_000L
    private const val RefreshSkewSeconds = 60L
  }
}
