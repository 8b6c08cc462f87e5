/*
 * Describes a signed-in account as the cloud stack sees it: its identity and email, its web token,
 * two expiry checks, the refresh expiry and the rights it holds, each right also named by a Right
 * constant.
 */
package com.renreria.cloud.authentication

interface RenreriaUser {

    enum class Right(
        private val value: String) {
        INK_TO_PLAIN_TEXT("INK-TO-FORMATLESS-TEXT"),
        INK_TO_RICH_TEXT("INK-TO-HTML"),
        INK_TO_DOC("INK-TO-DOC"),
        SEARCH_TEXT("SEARCH-TEXT"),
        EXPORT_AS_SVG("WILL-TO-SVG"),
        EXPORT_AS_PSD("WILL-TO-PSD"),
        EXPORT_AS_PNG("WILL-TO-PNG"),
        EXPORT_AS_JPG("WILL-TO-JPG"),
        REAL_TIME_COLLABORATION("RTC"),
        SYNC_NOTES("SYNC-NODES"),
        STORAGE_5GB("STORAGE-5GB"),
        STORAGE_50GB("STORAGE-50GB"),
        STORAGE_150GB("STORAGE-150GB");

        /**
         * A right prints as its server string, not its constant name, so EXPORT_AS_SVG prints as
         * WILL-TO-SVG and SYNC_NOTES as SYNC-NODES.
         */
        override fun toString(): String {
            return value
        }
    }

    val isInkspacePlus: Boolean

    fun hasLoginSessionExpired(): Boolean

    fun hasUpdatedUserInfoExpired(): Boolean

    val refreshExpirationDate: Long

    fun getRights(): List<String>

    val jsonWebToken: String?

    val id: String?

    val userFirstName: String?

    val userLastName: String?

    val email: String?

    val subscriptionStore: String

    fun hasRight(right: Right?): Boolean

}
