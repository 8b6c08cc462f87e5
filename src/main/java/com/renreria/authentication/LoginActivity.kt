/*
 * Opens the login URI in a Custom Tab, then broadcasts LOGIN_ACTION_RESPONSE and closes once the
 * user comes back. The first onResume launches the tab. Showing the browser pauses the activity,
 * so onPause sets returnFromBrowser, and the next onResume takes the broadcast-and-finish branch.
 */
package com.renreria.authentication

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.browser.customtabs.CustomTabsIntent

class LoginActivity : AppCompatActivity() {

    companion object {
        private const val EXTRA_RETURN_FROM_BROWSER = "returnFromBrowser"
        const val LOGIN_ACTION_RESPONSE = "com.renreria.cloud.authentication.LOGIN_RESPONSE"
        const val LOGIN_URI = "loginUri"
    }

    private var loginUri: Uri? = null

    // Handling multiple onResume()
    private var returnFromBrowser = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The URI is read from the launching intent's extras under LOGIN_URI and is used only by
        // the first onResume.
        loginUri = intent.extras?.get(LOGIN_URI) as? Uri

        if (savedInstanceState != null) {
            returnFromBrowser = savedInstanceState.getBoolean(EXTRA_RETURN_FROM_BROWSER)
        }
    }

    override fun onResume() {
        super.onResume()

        if (!returnFromBrowser) {
            val customTabsIntent = CustomTabsIntent.Builder().build()
            customTabsIntent.launchUrl(this, loginUri!!)
        } else {
            sendBroadcast(Intent(LOGIN_ACTION_RESPONSE))
            finish()
        }
    }

    override fun onPause() {
        super.onPause()
        returnFromBrowser = true
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Always stores true, so a recreated activity treats its next onResume as the return from
        // the browser and finishes instead of opening the tab again.
        outState?.putBoolean(EXTRA_RETURN_FROM_BROWSER, true)
    }

}
