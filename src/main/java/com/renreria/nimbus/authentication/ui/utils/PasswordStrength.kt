/*
 * Rates a password as NONE, WEAK or STRONG; each constant carries a string and colour resource id,
 * and NONE leaves both at 0. An empty password is NONE, and any other password needs a score of 3
 * or more to be STRONG.
 */
package com.renreria.nimbus.authentication.ui.utils

import androidx.annotation.ColorRes
import androidx.annotation.StringRes
import com.renreria.nimbus.authentication.R

enum class PasswordStrength constructor(@StringRes val stringRes: Int = 0, @ColorRes val colorRes: Int = 0) {
    NONE,
    WEAK(R.string.authentication_password_strength_weak, R.color.renreria_id_password_strength_weak),
    STRONG(R.string.authentication_password_strength_strong, R.color.renreria_id_password_strength_strong);

    companion object {

        const val MINIMUM_PASSWORD_CHARS: Int = 9

        private val regex: Array<Regex> = arrayOf(
                Regex("[A-Z]"), // upper case
                Regex("[a-z]"), // lower case
                Regex("[0-9]"), // digits
                Regex("[^A-Za-z0-9]") // special chars
        )

        internal fun checkStrength(password: String): PasswordStrength {
            return when {
                password.isEmpty() -> {
                    NONE
                }
                calculatePasswordStrength(password) < 3 -> {
                    WEAK
                }
                else -> {
                    STRONG
                }
            }
        }

        private fun calculatePasswordStrength(password: String): Int {
            // Passwords under 9 characters score 0, so they are WEAK whatever they contain. Longer
            // ones score one point per matching regex, so "abcdefgh1" scores 2 (WEAK) and
            // "Abcdefgh1" scores 3 (STRONG).
            if (password.length < MINIMUM_PASSWORD_CHARS) return 0
            return regex.count { it.containsMatchIn(password) }
        }

    }

}
