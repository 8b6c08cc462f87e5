/*
 * A Robolectric test runs the pairing wizard's controller directly. It reads the activity's
 * private pairNewSparkController field and hands onClick a plain View tagged with the finish
 * step's tag. It then checks that onboarding is marked complete, that LibraryActivity starts with
 * FLAG_ACTIVITY_CLEAR_TASK, and that the wizard finishes.
 */
package com.renreria.mate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;

import com.renreria.mate.controller.PairNewSparkController;
import com.renreria.mate.persistence.Preferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/** The pairing wizard's last step, reached from onboarding, completes it and opens the library. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PairNewSparkActivityTest {

    @Test
    public void pairingFromOnboardingEndsInTheLibrary() {
        PairNewSparkActivity activity = Robolectric.buildActivity(PairNewSparkActivity.class).setup().get();
        PairNewSparkController controller = ReflectionHelpers.getField(activity, "pairNewSparkController");
        View finish = new View(activity);
        // The controller is told the step by the view's tag, so the view needs no id or layout.
        finish.setTag("settings_adjust_spark_position_finish");
        controller.onClick(finish);

        assertTrue(Preferences.getAppPreferences(activity).isOnBoardingCompleted());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(LibraryActivity.class.getName(), next.getComponent().getClassName());
        // Checks the single flag bit, so any other flags on the intent do not matter.
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(activity.isFinishing());
    }
}
