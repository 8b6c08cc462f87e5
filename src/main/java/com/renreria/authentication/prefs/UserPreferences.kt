/*
 * Keeps the signed-in user's JSON web token and two extra values in a private SharedPreferences
 * file, and holds the user's rights in memory. One instance per process is created through
 * getInstance, and on creation it reloads any stored token and rebuilds the rights from it. Each
 * updateUserInfo call stores the new token, replaces the current rights and records which earlier
 * rights are now missing. clear wipes the file and all three in-memory sets.
 */
package com.renreria.authentication.prefs

import android.content.Context
import android.content.SharedPreferences

import com.renreria.authentication.models.RenreriaUser
import com.renreria.authentication.utils.AuthLogger

class UserPreferences private constructor(context: Context) {

    companion object {

        private val TAG = UserPreferences::class.java.simpleName

        private const val USER_PREF_FILE_NAME = ".user.pref.sync"

        private const val KEY_JWT = "jsonWebToken"

        const val JWT_CUSTOM_FIELD_BEIJING_TOKEN = "bejingToken"

        const val JWT_CUSTOM_FIELD_BEIJING_ID = "beijingId"

        @Volatile
        private var instance: UserPreferences? = null

        /**
         * Double-checked locking: the volatile read skips the lock once an instance exists, and
         * the second check inside the lock stops two threads from each building one. Only the
         * first caller's context is used, and it is not kept after construction.
         */
        fun getInstance(context: Context): UserPreferences {
            return instance ?: synchronized(this) {
                instance ?: UserPreferences(context).also {
                    instance = it
                }
            }
        }
    }

    fun getJsonWebToken(): String? {
        return userPreferences.getString(KEY_JWT, null)
    }

    fun getBeijingToken(): String? {
        return userPreferences.getString(JWT_CUSTOM_FIELD_BEIJING_TOKEN, null)
    }

    /**
     * Returns -1 when no id has been stored.
     */
    fun getBeijingId(): Int {
        return userPreferences.getInt(JWT_CUSTOM_FIELD_BEIJING_ID, -1)
    }

    private val rights: MutableSet<String> = HashSet()

    fun hasRight(right: String): Boolean {
        return rights.contains(right)
    }

    private val expiredRights: MutableSet<String> = HashSet()

    private var lastReceivedRights: MutableSet<String> = HashSet()

    /**
     * Must stay declared above the init block, because initializers run in order and init reads
     * this file.
     */
    private val userPreferences: SharedPreferences = context
        .getSharedPreferences(context.packageName + USER_PREF_FILE_NAME, Context.MODE_PRIVATE)

    init {
        getJsonWebToken()
            ?.let {
                val user = RenreriaUser(it, this)
                // Seeding the last rights with the same set means the first updateUserInfo finds
                // no expired rights.
                lastReceivedRights.addAll(user.rights)
                updateUserInfo(user)
            }
    }

    internal fun updateUserInfo(renreriaUser: RenreriaUser) {
        userPreferences
            .edit()
            .putString(KEY_JWT, renreriaUser.jsonWebToken)
            .apply()

        val rights = renreriaUser.rights
        this.rights.clear()
        this.rights.addAll(rights)
        updateExpiredRights(lastReceivedRights, this.rights)
        // Keep a copy so the next update can compare against these rights
        this.lastReceivedRights = HashSet(this.rights)
        AuthLogger.debug(TAG, "updateInkSpaceUser: Available rights:")
        rights.forEachIndexed { index, s -> AuthLogger.debug(TAG, "updateInkSpaceUser: right ${index + 1} -> $s") }
    }

    fun updateBeijingInfo(beijingToken: String, beijingId: Int) {
        userPreferences
            .edit()
            .putString(JWT_CUSTOM_FIELD_BEIJING_TOKEN, beijingToken)
            .putInt(JWT_CUSTOM_FIELD_BEIJING_ID, beijingId)
            .apply()
    }

    private fun updateExpiredRights(lastReceivedRights: Set<String>, rights: Set<String>) {
        expiredRights.clear()
        // For example, last rights {a, b} and new rights {b, c} give expired rights {a}.
        lastReceivedRights.forEach { if (!rights.contains(it)) expiredRights.add(it) }
        AuthLogger.debug(TAG, "updateExpiredRights: Expired rights: ${expiredRights.size}")
        expiredRights.forEachIndexed { index, s -> AuthLogger.debug(TAG, "updateInkSpaceUser: right ${index + 1} -> $s") }
    }

    internal fun clear() {
        userPreferences.edit().clear().apply()
        this.rights.clear()
        this.expiredRights.clear()
        this.lastReceivedRights.clear()
    }
}
