/*
 * Builds the user by splitting the compact token with JsonWebSignature, decoding its payload part
 * and reading issuer, audience, subject, rights and two expiry times from the claims. Failed
 * checks and the three caught jose4j exceptions all surface as UserException, so a constructed
 * object has a non-empty id and a non-empty rights list. The two expiry checks compare the stored
 * millisecond times with the clock at the moment of each call.
 */
package com.renreria.authentication.models

import com.renreria.authentication.prefs.UserPreferences
import org.jose4j.base64url.internal.apache.commons.codec.binary.Base64
import org.jose4j.jws.JsonWebSignature
import org.jose4j.jwt.JwtClaims
import org.jose4j.jwt.MalformedClaimException
import org.jose4j.jwt.consumer.InvalidJwtException
import org.jose4j.lang.JoseException

/**
 * The signed-in user, read from the accounts server's JSON web token. The token must come from
 * the "iams" issuer for the "inkspace" audience, name a subject and carry at least one right.
 */
class RenreriaUser @Throws(RenreriaUser.UserException::class) constructor(
    val jsonWebToken: String,
    @Suppress("UNUSED_PARAMETER") userPreferences: UserPreferences
) {
    val id: String
    val rights: List<String>
    val refreshExpirationDate: Long
    private val expirationDate: Long

    init {
        try {
            val jws = JsonWebSignature()
            jws.compactSerialization = jsonWebToken
            // The payload part is base64-decoded and read as UTF-8 JSON text before the claims are
            // parsed from it.
            val claims = JwtClaims.parse(String(Base64.decodeBase64(jws.encodedPayload), Charsets.UTF_8))
            if (claims.issuer != "iams") throw UserException("Invalid access token payload data: issuer mismatch")
            // Only the first audience entry is compared; an empty audience list gives null here
            // and fails.
            if (claims.audience.firstOrNull() != "inkspace") throw UserException("Invalid access token payload data: audience mismatch")
            // A missing subject becomes an empty string, so the next line rejects it with the same
            // message as an empty one.
            id = claims.subject ?: ""
            if (id.isEmpty()) throw UserException("Invalid access token payload data: empty uuid")
            rights = claims.getStringListClaimValue("rights") ?: emptyList()
            if (rights.isEmpty()) throw UserException("Invalid access token payload data: no rights")
            // NumericDate claims hold seconds, and valueInMillis scales them, e.g. 1700 becomes
            // 1700000.
            refreshExpirationDate = claims.getNumericDateClaimValue("refreshexp").valueInMillis
            expirationDate = claims.expirationTime.valueInMillis
        } catch (e: JoseException) {
            throw UserException("Invalid access token payload data!")
        } catch (e: InvalidJwtException) {
            throw UserException("Invalid access token payload data!")
        } catch (e: MalformedClaimException) {
            throw UserException("Invalid access token payload data!")
        }
    }

    /**
     * A token whose exp equals the current millisecond still counts as live, since the comparison
     * is strict.
     */
    fun hasLoginSessionExpired(): Boolean = expirationDate < System.currentTimeMillis()

    fun hasUpdatedUserInfoExpired(): Boolean = refreshExpirationDate < System.currentTimeMillis()

    override fun toString(): String = "RenreriaUser(id=$id, rights=$rights)"

    class UserException(message: String) : Exception(message)
}
