package com.renreria.mate.onboarding

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.navigation.fragment.NavHostFragment
import com.renreria.mate.preferences.Preferences
import com.renreria.mate.util.Activities
import com.renreria.mate.util.ActivityHelper

/**
 * The launcher: a user who has accepted the EULA and finished onboarding goes to the library;
 * any other user goes through the onboarding screens, starting with the EULA.
 */
class OnboardingActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val preferences = Preferences.getAppPreferences(this)
        if (preferences.isEulaAccepted && preferences.isOnBoardingCompleted) {
            startActivity(ActivityHelper.intentTo(Activities.Library))
            finish()
            return
        }
        if (savedInstanceState == null) {
            val navHost = NavHostFragment.create(R.xml.onboarding_navigation)
            supportFragmentManager.beginTransaction()
                .replace(android.R.id.content, navHost)
                .setPrimaryNavigationFragment(navHost)
                .commit()
        }
    }
}
