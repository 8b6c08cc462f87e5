/*
 * Opens a login URI in a Custom Tab, then broadcasts a login-response intent and closes once the
 * user returns. onPause sets a flag that onResume reads, and that flag is saved across recreation.
 * So the first resume launches the browser and the next resume reports back.
 */
package com.renreria.cloud.authentication

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.browser.customtabs.CustomTabsIntent
import androidx.appcompat.app.AppCompatActivity

class LoginActivity : AppCompatActivity() {

    private var loginUri: Uri? = null
    private var returnFromBrowser: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Restored so that a recreated activity reports back instead of opening the browser again.
        returnFromBrowser = savedInstanceState?.getBoolean(RETURN_FROM_BROWSER, false) ?: false
        // The intent must carry extras with a Uri under LOGIN_URI, or these lines throw.
        val extras = intent.extras!!
        val loginUri = extras.get(LoginActivity.LOGIN_URI) as Uri
        // Only a LOGIN_ACTION intent keeps the URI, which the first onResume dereferences.
        if (intent.action == LOGIN_ACTION) {
            this.loginUri = loginUri
        }
    }

    override fun onResume() {
        super.onResume()
        if (!returnFromBrowser) {
            val customTabsIntent = CustomTabsIntent.Builder().build()
            val intent = customTabsIntent.intent
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            customTabsIntent.launchUrl(this, loginUri!!)
        } else {
            val msg = Intent(LOGIN_ACTION_RESPONSE)
            // The broadcast carries no extras; receivers learn only that the browser step ended.
            sendBroadcast(msg)
            finish()
        }
    }

    override fun onPause() {
        super.onPause()
        // Opening the Custom Tab pauses this activity, which marks the next resume as the return.
        returnFromBrowser = true
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean(RETURN_FROM_BROWSER, returnFromBrowser)
    }

    companion object {

        val LOGIN_URI = "loginUri"
        private const val RETURN_FROM_BROWSER = "returnFromBrowser"
        val LOGIN_ACTION = "com.renreria.cloud.authentication.LOGIN"
        val LOGIN_ACTION_RESPONSE = "com.renreria.cloud.authentication.LOGIN_RESPONSE"
    }
}
