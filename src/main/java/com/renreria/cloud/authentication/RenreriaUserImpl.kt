/*
 * Wraps a compact JSON Web Token in a user object. The constructor hands the token string to the
 * nested parser, which decodes the payload, copies the registered and custom claims into a private
 * holder, and rejects tokens whose subject, issuer, audience or rights fail validation. The outer
 * class then answers identity, name, email and expiry questions from that holder, comparing its
 * millisecond timestamps with the system clock on each call. hasRight is the exception: it
 * consults the injected preferences rather than the token's rights list. The token is parsed once,
 * and the holder is never replaced afterwards.
 */
package com.renreria.cloud.authentication

import java.text.SimpleDateFormat
import java.util.Arrays
import java.util.Collections
import java.util.Date
import java.util.HashSet
import java.util.LinkedHashMap
import java.util.Locale

import org.apache.commons.lang3.StringUtils
import org.jose4j.base64url.internal.apache.commons.codec.binary.Base64
import org.jose4j.jws.JsonWebSignature
import org.jose4j.jwt.JwtClaims
import org.jose4j.jwt.MalformedClaimException
import org.jose4j.jwt.consumer.InvalidJwtException
import org.jose4j.lang.JoseException

class RenreriaUserImpl
/**
 * Throws UserException when the token cannot be decoded or fails validation, so no instance exists
 * for a rejected token.
 */
@Throws(RenreriaUserImpl.UserException::class)
constructor(jsonWebToken: String, private val userPreferences: UserPreferences) : RenreriaUser {
    private val accessToken: AccessToken

    override val id: String?
        get() = accessToken.uuid

    // A fixed identifier that no claim in the token affects.
    override val subscriptionStore: String
        get() = "wacomstore"

    override val isInkspacePlus: Boolean
        //-- additional feature support
        get() = false


    override//-- user information
    val jsonWebToken: String?
        get() = accessToken.jsonWebToken

    // Millisecond epoch value taken from the custom refresh claim rather than the standard exp
    // claim.
    override val refreshExpirationDate: Long
        get() = accessToken.refreshExpirationDate

    override val userFirstName: String?
        get() = accessToken.userFirstName

    override val userLastName: String?
        get() = accessToken.userLastName

    override val email: String?
        get() = accessToken.email

    init {
        this.accessToken = AccessToken.parse(jsonWebToken)
    }

    // This becomes true only once the exp time is strictly before the current clock.
    override fun hasLoginSessionExpired(): Boolean {
        return accessToken.isExpired()
    }

    override fun getRights(): List<String> {
        return accessToken.getRights()
    }

    // This check is driven by the refresh claim, so it can change independently of the session
    // expiry.
    override fun hasUpdatedUserInfoExpired(): Boolean {
        return accessToken.isRefreshTimeIntervalPassed()
    }

    // A null right returns false without touching the preferences. Otherwise the right's toString
    // form is the lookup key, and the token's own rights list plays no part.
    override fun hasRight(right: RenreriaUser.Right?): Boolean {

        return right != null && userPreferences.hasRight(right.toString())
    }
    override fun toString(): String {
        return accessToken.toString()
    }

    // Only parse creates instances, and it assigns paramMap and rightClaims before returning. The
    // non-null assertions in the accessors below depend on that.
    private class AccessToken private constructor() {

        private var audience: String? = null
        private var beijingUserId: String? = null
        internal var uuid: String? = null
            private set
        internal var userFirstName: String? = null
            private set
        internal var userLastName: String? = null
            private set
        internal var jsonWebToken: String? = null
            private set
        internal var refreshExpirationDate: Long = 0
            private set
        internal var expirationDate: Long = 0
            private set
        private var issuer: String? = null
        internal var email: String? = null
            private set
        private var rightClaims: List<String>? = null
        /**
         * Holds claims outside the mandatory set whose values are strings. The LinkedHashMap keeps
         * them in the order in which they were added.
         */
        private var paramMap: MutableMap<String, String>? = null

        internal fun getRights(): List<String> {
            // Returns a read-only view, so callers cannot alter the parsed rights.
            return Collections.unmodifiableList(rightClaims!!)
        }

        internal fun addParam(key: String, value: String) {
            paramMap!!.put(key, value)
        }

        fun getParam(paramName: String): String? {
            return paramMap!![paramName]
        }

        fun getParams(): Map<String, String> {
            return Collections.unmodifiableMap(paramMap!!)
        }

        internal fun isExpired(): Boolean {
            return isExpired(System.currentTimeMillis())
        }

        internal fun isRefreshTimeIntervalPassed(): Boolean {
            return isRefreshTimeIntervalPassed(System.currentTimeMillis())
        }

        /**
         * Example: an expirationDate of 1000 checked against a currentTime of 1001 gives true,
         * while equal values give false.
         */
        internal fun isExpired(currentTime: Long): Boolean {
            return expirationDate < currentTime
        }

        private fun isRefreshTimeIntervalPassed(currentTime: Long): Boolean {
            return refreshExpirationDate < currentTime
        }

        override fun toString(): String {
            val rights = getRights().toString()
            val sessionDate = convertTime(expirationDate)
            val tokenDate = convertTime(refreshExpirationDate)
            return String.format("Json Web Token: %s,%n" + "First name: %s, Last name: %s, Email: %s,%n" + "UUID: %s, Beijing ID: %s,%n" + "Rights: %s,%nSession Expires at: %s, Token Expires at: %s",
                    jsonWebToken, userFirstName, userLastName, email,
                    uuid, beijingUserId, rights, sessionDate, tokenDate)
        }

        private fun convertTime(time: Long): String {
            val date = Date(time)
            // Builds a new formatter on each call, so no SimpleDateFormat state is shared. The JVM
            // default time zone applies.
            val format = SimpleDateFormat("yyyy MM dd HH:mm:ss", Locale.US)
            return format.format(date)
        }

        companion object {
            private val JWT_CUSTOM_FIELD_REFRESH_EXPIRATION_DATE = "refreshexp"
            private val JWT_CUSTOM_FIELD_RIGHTS = "rights"
            private val ISSUER = "iams"
            private val AUDIENCE = "inkspace"
            //user information
            private val JWT_CUSTOM_FIELD_FIRST_NAME = "given_name"
            private val JWT_CUSTOM_FIELD_LAST_NAME = "family_name"
            private val JWT_CUSTOM_FIELD_EMAIL_NAME = "email"

            /**
             * These names are excluded when collecting extra parameters. Name and email claims are
             * not in the set, so string values of those claims also land in paramMap.
             */
            private val mandatoryClaimNames = arrayOf(JWT_CUSTOM_FIELD_REFRESH_EXPIRATION_DATE,
                    JWT_CUSTOM_FIELD_RIGHTS, "iss", "aud", "iat", "exp", "sub")
            @Throws(RenreriaUserImpl.UserException::class)
            internal fun parse(jwt: String): RenreriaUserImpl.AccessToken {

                val accessToken = RenreriaUserImpl.AccessToken()
                try {
                    // parse jwt and extract required fields
                    accessToken.jsonWebToken = jwt
                    val jws = JsonWebSignature()
                    jws.compactSerialization = accessToken.jsonWebToken
                    // Only the payload segment of the compact form is Base64url-decoded into the
                    // JSON text that JwtClaims parses.
                    val payload = Base64.decodeBase64(jws.encodedPayload)
                    val jwtClaims = JwtClaims.parse(String(payload, Charsets.UTF_8))

                    accessToken.refreshExpirationDate = jwtClaims.getNumericDateClaimValue(JWT_CUSTOM_FIELD_REFRESH_EXPIRATION_DATE).valueInMillis
                    accessToken.issuer = jwtClaims.getIssuer()
                    accessToken.uuid = jwtClaims.getSubject()
                    // Only the first audience entry is kept for the audience check below.
                    accessToken.audience = jwtClaims.getAudience()[0]
                    accessToken.rightClaims = jwtClaims.getStringListClaimValue(JWT_CUSTOM_FIELD_RIGHTS)
                    accessToken.expirationDate = jwtClaims.getExpirationTime().valueInMillis
                    // Collects every claim name outside the mandatory set. Example: a payload with
                    // sub, exp, rights and locale yields just locale.
                    var additionalClaims = jwtClaims.getClaimNames(HashSet(Arrays.asList(*mandatoryClaimNames)))
                    accessToken.paramMap = LinkedHashMap()
                    //read user information
                    accessToken.userFirstName = jwtClaims.getClaimValue(JWT_CUSTOM_FIELD_FIRST_NAME, String::class.java)
                    accessToken.userLastName = jwtClaims.getClaimValue(JWT_CUSTOM_FIELD_LAST_NAME, String::class.java)
                    accessToken.email = jwtClaims.getClaimValue(JWT_CUSTOM_FIELD_EMAIL_NAME, String::class.java)

                    for (claimName in additionalClaims) {
                        try {
                            // A value that is not a string raises MalformedClaimException. The
                            // empty catch then skips that claim, so numeric or array claims never
                            // reach the map.
                            val claimValue = jwtClaims.getStringClaimValue(claimName)
                            accessToken.addParam(claimName, claimValue)
                        } catch (e: MalformedClaimException) {
                        }

                    }

                } catch (e: JoseException) {
                    // Each decoding failure is printed and rethrown as the same generic
                    // UserException, so callers cannot tell which stage failed.
                    e.printStackTrace()
                    throw RenreriaUserImpl.UserException("Invalid access token payload data!")
                } catch (e: InvalidJwtException) {
                    e.printStackTrace()
                    throw RenreriaUserImpl.UserException("Invalid access token payload data!")
                } catch (e: MalformedClaimException) {
                    e.printStackTrace()
                    throw RenreriaUserImpl.UserException("Invalid access token payload data!")
                }

                // validate fields
                if (StringUtils.isEmpty(accessToken.uuid)) {
                    throw RenreriaUserImpl.UserException("Invalid access token payload data: empty uuid")
                }
                // Kotlin's != compares strings structurally, so a null issuer also counts as a
                // mismatch.
                if (accessToken.issuer != ISSUER) {
                    throw RenreriaUserImpl.UserException("Invalid access token payload data: issuer mismatch")
                }
                if (accessToken.audience != AUDIENCE) {
                    throw RenreriaUserImpl.UserException("Invalid access token payload data: audience mismatch")
                }
                // A token with an empty rights list is rejected even when every other check
                // passes.
                if (accessToken.rightClaims!!.isEmpty()) {
                    throw RenreriaUserImpl.UserException("Invalid access token payload data: no rights")
                }
                return accessToken
            }
        }
    }

    // A single exception type covers every parse and validation failure, and only the message
    // tells the causes apart.
    class UserException(message: String) : Exception(message)

}
