/*
 * Checks where onboarding leads under Robolectric. A user who has not accepted the terms must tick
 * the checkbox before the agree button enables, and agreeing stores the acceptance and moves to
 * the introduction. A user who has accepted and finished onboarding is sent straight to the
 * library, and the activity finishes.
 */
package com.renreria.mate.onboarding

import android.os.Looper
import android.widget.Button
import android.widget.CheckBox
import androidx.navigation.fragment.NavHostFragment
import com.renreria.mate.preferences.Preferences
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class OnboardingActivityTest {

    // The preferences object outlives a test, so each test sets the state it starts from.
    private fun setUser(eulaAccepted: Boolean, onBoardingCompleted: Boolean) =
        Preferences.getAppPreferences(RuntimeEnvironment.getApplication()).run {
            setOnEulaAccepted(eulaAccepted)
            setOnBoardingCompleted(onBoardingCompleted)
        }

    @Test
    fun newUserAcceptsTermsAndReachesIntroduction() {
        setUser(eulaAccepted = false, onBoardingCompleted = false)
        val activity = Robolectric.buildActivity(OnboardingActivity::class.java).setup().get()
        // Idling lets queued fragment and navigation work settle before views are looked up.
        shadowOf(Looper.getMainLooper()).idle()

        val agree = activity.findViewById<Button>(R.id.agreeButton)
        assertFalse(agree.isEnabled)
        activity.findViewById<CheckBox>(R.id.termsCheckBox).performClick()
        assertTrue(agree.isEnabled)
        agree.performClick()
        // Navigation after agreeing runs on the main looper, so it is idled before the destination
        // is read.
        shadowOf(Looper.getMainLooper()).idle()

        val navHost = activity.supportFragmentManager.primaryNavigationFragment as NavHostFragment
        assertEquals(R.id.introduction_dest, navHost.navController.currentDestination?.id)
        assertNotNull(activity.findViewById(R.id.deviceConnectionView))
        assertTrue(Preferences.getAppPreferences(activity).isEulaAccepted)
    }

    @Test
    fun returningUserGoesToLibrary() {
        setUser(eulaAccepted = true, onBoardingCompleted = true)
        val activity = Robolectric.buildActivity(OnboardingActivity::class.java).setup().get()

        // The redirect is checked without idling, so it must already be started while the activity
        // is set up.
        val started = shadowOf(activity).nextStartedActivity
        assertEquals("com.renreria.mate.LibraryActivity", started.component?.className)
        assertTrue(activity.isFinishing)
    }
}
