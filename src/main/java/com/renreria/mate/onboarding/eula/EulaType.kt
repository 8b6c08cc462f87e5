/*
 * Pairs each legal document's tab title string with a string resource holding the path its WebView
 * loads.
 */
package com.renreria.mate.onboarding.eula

import com.renreria.mate.onboarding.R

enum class EulaType(val titleRes: Int, val contentPathRes: Int) {
    PRIVACY_POLICY(R.string.terms_of_use_privacy_policy_heading, R.string.privacy_policy_html_path),
    TERMS_OF_USE(R.string.terms_of_use_heading, R.string.eula_html_path);
}
