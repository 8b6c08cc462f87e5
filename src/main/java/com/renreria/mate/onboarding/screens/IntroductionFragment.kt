/*
 * Shows the onboarding introduction screen, whose two buttons lead either into device pairing or
 * into account login, and finishes onboarding by writing preference values and opening the library
 * screen as a fresh task. Login results arrive through the inherited LoginBaseFragment observer,
 * which calls onLoginSuccess here. When Utils.isMontblancVariant() returns true, the secondary
 * button skips login and completes onboarding directly, and the description is hidden.
 */
package com.renreria.mate.onboarding.screens

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import androidx.navigation.fragment.findNavController
import com.renreria.mate.LibraryActivity
import com.renreria.mate.onboarding.R
import com.renreria.mate.pairing.login.LoginBaseFragment
import com.renreria.mate.preferences.Preferences
import com.renreria.mate.preferences.analytics.FirebaseAnalyticsUtils
import com.renreria.mate.util.Activities
import com.renreria.mate.util.ActivityHelper
import com.renreria.mate.util.Utils
import com.renreria.mate.view.DeviceConnectionView

class IntroductionFragment : LoginBaseFragment() {

    /**
     * Lazy, so requireContext() only runs on first use; it would throw if called while the
     * fragment is not attached.
     */
    private val firebaseAnalyticsUtilsLazy by lazy {
        FirebaseAnalyticsUtils.getInstance(requireContext().applicationContext)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_introduction, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<DeviceConnectionView>(R.id.deviceConnectionView)
            .primaryButton
            .setOnClickListener {
                // Navigation happens first, then the analytics event; the safe call skips logging
                // when the instance is null.
                findNavController().navigate(R.id.to_pairing_flow_action)
                firebaseAnalyticsUtils?.makePairDeviceAnalyticsEvent()
            }
        view.findViewById<DeviceConnectionView>(R.id.deviceConnectionView)
            .secondaryButton
            .setOnClickListener {
                if (!Utils.isMontblancVariant()) {
                    startLogin()
                    firebaseAnalyticsUtils?.makeOnBoardingLoginAnalyticsEvent()
                } else {
                    // Passing true both writes the onboarding preferences and starts the library
                    // activity.
                    completeOnBoarding(true)
                }
            }
        if (Utils.isMontblancVariant()) {
            view.findViewById<DeviceConnectionView>(R.id.deviceConnectionView)
                .setDescriptionVisibility(false)
        }
    }

    override fun onLoginSuccess(migrationNeeded: Boolean) {
        // Only a fragment with this tag that is a DialogFragment is dismissed; any other fragment
        // with the tag is left in place.
        activity?.supportFragmentManager?.findFragmentByTag("migrationLogin")?.run {
            if (this is DialogFragment) {
                this.dismiss()
            }
        }
        completeOnBoarding(true)
    }

    private fun getIntent(context: Context): Intent {
        val intent = Intent(context, LibraryActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        return intent
    }

    /**
     * Stores onboarding as completed and 1 for both hint settings; with false, only these
     * preferences are written.
     */
    private fun completeOnBoarding(navigateToLibrary: Boolean) {
        Preferences.getAppPreferences(requireContext()).let {
            it.setOnBoardingCompleted(true)
            it.setKeySplitHintShown(1)
            it.previewHintShown = 1
        }
        if (navigateToLibrary) {
            val intent = ActivityHelper.intentTo(Activities.Library)
            // CLEAR_TASK together with NEW_TASK drops the current task, so back does not return to
            // onboarding.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            startActivity(intent)
        }
    }

    /**
     * Exposes the lazy value as a nullable type, so callers use safe calls.
     */
    private val firebaseAnalyticsUtils: FirebaseAnalyticsUtils?
        get() = firebaseAnalyticsUtilsLazy
}
