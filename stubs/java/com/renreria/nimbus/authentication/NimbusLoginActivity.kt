// Stand-in for the Nimbus sign-in SDK's sign-in screen: an e-mail and password form that signs a
// local account in (or up) on the stand-in server (POST /nimbus/login), keeps the session it hands
// back and returns RESULT_OK; back returns RESULT_CANCELED.
package com.renreria.nimbus.authentication

import android.app.Activity
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.renreria.mate.R
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject
import java.io.IOException

class NimbusLoginActivity : AppCompatActivity() {

    companion object {
        const val EXTRA_EMAIL = "email"
        const val EXTRA_SIGN_UP = "signUp"
    }

    private val main = Handler(Looper.getMainLooper())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.nimbus_login)
        val signUp = intent.getBooleanExtra(EXTRA_SIGN_UP, false)
        val email = findViewById<EditText>(R.id.nimbus_login_email)
        email.setText(intent.getStringExtra(EXTRA_EMAIL))
        val button = findViewById<TextView>(R.id.nimbus_login_button)
        button.setText(if (signUp) R.string.nimbus_login_sign_up else R.string.nimbus_login_sign_in)
        button.setOnClickListener {
            signIn(email.text.toString(), findViewById<EditText>(R.id.nimbus_login_password).text.toString(), signUp)
        }
    }

    private fun signIn(email: String, password: String, signUp: Boolean) {
        val body = JSONObject().put("email", email).put("password", password).put("signUp", signUp)
        val request = Request.Builder()
                .url(System.getProperty("mate.server", "http://127.0.0.1:8700")!!.trimEnd('/') + "/nimbus/login")
                .post(body.toString().toRequestBody("application/json".toMediaType()))
                .build()
        OkHttpClient().newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                main.post { showError(e.toString()) }
            }

            override fun onResponse(call: Call, response: Response) {
                val text = response.body?.string() ?: ""
                main.post {
                    if (response.isSuccessful) {
                        val session = JSONObject(text)
                        NimbusAuthenticator.signedIn(session.getString("token"), session.getString("userId"), email)
                        setResult(Activity.RESULT_OK)
                        finish()
                    } else {
                        showError(text)
                    }
                }
            }
        })
    }

    private fun showError(message: String) {
        findViewById<TextView>(R.id.nimbus_login_error).text = message
    }
}
