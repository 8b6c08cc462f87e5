/*
 * Base class for fragments that start the authenticator and react to its outcome. The
 * LoginViewModel is scoped to the hosting activity, so every such fragment in that activity shares
 * one instance, its requested login type and its event stream. Results flow from onActivityResult
 * into the view model, which posts an event; the observer here unwraps it and dispatches to
 * onLoginSuccess or onLoginFailed.
 */
package com.renreria.mate.pairing.login

import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.renreria.mate.event.LiveDataEvent
import com.renreria.mate.pairing.login.LoginViewModel.LoginEvent
import com.renreria.mate.pairing.login.LoginViewModel.LoginEvent.*
import com.renreria.mate.pairing.login.LoginViewModel.LoginType.*
import com.renreria.nimbus.authentication.NimbusAuthenticator

abstract class LoginBaseFragment : Fragment() {

    protected lateinit var loginViewModel: LoginViewModel

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // loginViewModel is lateinit and set only here; any access before this point throws
        // UninitializedPropertyAccessException.
        loginViewModel = ViewModelProvider(requireActivity()).get(LoginViewModel::class.java)
        // Bound to the view lifecycle, so the observer is removed when the view is destroyed.
        loginViewModel.loginEventLiveData.observe(viewLifecycleOwner, {
            onLoginEvent(it)
        })
    }

    protected fun performAuthentication() {
        // NONE starts nothing; the type is reset to NONE afterwards in every case, so a second
        // call does not repeat the request.
        when (loginViewModel.requestedLoginType) {
            LOGIN -> startLogin()
            SIGN_UP -> startSignUp()
            else -> {
            }
        }
        loginViewModel.clearRequestLogin()
    }

    protected fun startLogin() {
        NimbusAuthenticator.login(this)
    }

    protected fun startSignUp() {
        // The extra true argument is the only difference from startLogin.
        NimbusAuthenticator.login(this, true)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Every result is forwarded; the view model decides whether it belongs to authentication.
        loginViewModel.resolveAuthenticationResult(requestCode, resultCode)
    }

    private fun onLoginEvent(event: LiveDataEvent<LoginEvent>) {
        // Events are dispatched only when the wrapper returns non-null content.
        event.getContentIfNotHandled()?.let {
            when (it) {
                SUCCESS -> onLoginSuccess(false)
                SUCCESS_MIGRATION_NEEDED -> onLoginSuccess(true)
                ERROR -> onLoginFailed()
                else -> {
                }
            }
        }
    }

    abstract fun onLoginSuccess(migrationNeeded: Boolean)

    /**
     * Does nothing by default; subclasses override it to react to ERROR.
     */
    protected open fun onLoginFailed() {

    }
}
