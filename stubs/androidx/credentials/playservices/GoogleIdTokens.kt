// Stand-in helper of the Google sign-in stand-in (no real class of this name): issues the JWT-shaped Google ID
// tokens that CredentialProviderPlayServicesImpl hands out, and checks them for the Firebase Auth stand-in.
// A token is header.payload.signature, each part base64url; the payload is JSON with "sub" (stable per email),
// "email", "name", "aud", "nonce", "iat" and "exp"; the signature is an HMAC over header.payload.
package androidx.credentials.playservices

import org.json.JSONObject
import java.math.BigInteger
import java.security.MessageDigest
import java.util.Base64
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

internal object GoogleIdTokens {
    private const val ISSUER = "https://accounts.google.com"
    private const val LIFETIME_SECONDS = 3600L
    /**
     * HS256 with a fixed shared key, unlike Google ID tokens, which are RS256-signed and checked
     * against Google's public keys.
     */
    private val key = SecretKeySpec("google-sign-in stand-in signing key".toByteArray(), "HmacSHA256")
    private val encoder = Base64.getUrlEncoder().withoutPadding()
    private val decoder = Base64.getUrlDecoder()

    /** The account's subject: 21 decimal digits derived from the e-mail address, the same every time. */
    fun subjectFor(email: String): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(email.trim().lowercase().toByteArray())
        val number = BigInteger(1, digest.copyOf(9)).toString().padStart(21, '0')
        return "1" + number.takeLast(20)
    }

    fun issue(email: String, displayName: String?, photoUrl: String?, audience: String?, nonce: String?): String {
        val now = System.currentTimeMillis() / 1000
        val payload = JSONObject()
            .put("iss", ISSUER)
            .put("sub", subjectFor(email))
            .put("email", email)
            .put("email_verified", true)
            .put("iat", now)
            .put("exp", now + LIFETIME_SECONDS)
        if (audience != null) payload.put("aud", audience)
        if (displayName != null) payload.put("name", displayName)
        if (photoUrl != null) payload.put("picture", photoUrl)
        if (nonce != null) payload.put("nonce", nonce)
        val header = encoder.encodeToString("""{"alg":"HS256","typ":"JWT"}""".toByteArray())
        val body = encoder.encodeToString(payload.toString().toByteArray())
        return "$header.$body.${sign("$header.$body")}"
    }

    /** The token's claims when it was issued here, is intact and has not expired; null otherwise. */
    fun verify(token: String): JSONObject? {
        val parts = token.split('.')
        if (parts.size != 3 || sign(parts[0] + "." + parts[1]) != parts[2]) return null
        val claims = try {
            JSONObject(String(decoder.decode(parts[1])))
        } catch (e: Exception) {
            return null
        }
        val valid = claims.optString("iss") == ISSUER && claims.optString("sub").isNotEmpty() &&
            claims.optLong("exp") > System.currentTimeMillis() / 1000
        return if (valid) claims else null
    }

    private fun sign(data: String): String {
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(key)
        return encoder.encodeToString(mac.doFinal(data.toByteArray()))
    }
}
