/*
 * Checks SettingsActivity by opening it on a chosen section, clicking rows and reading back views,
 * stored preferences and the sign-in state. open builds the activity through setup and idles the
 * main looper; SettingsSyncAndAboutRowsTest reuses it.
 */
package com.renreria.mate.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.renreria.mate.preferences.Preferences;
import com.renreria.mate.settings.utils.FragmentSettingsType;
import com.renreria.nimbus.authentication.NimbusAuthenticator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    /**
     * Package-private and static, so other settings tests can open the activity the same way. A
     * null section leaves the extra out, which opens the main page.
     */
    static SettingsActivity open(String section) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class);
        if (section != null) intent.putExtra("settings_section", section);
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        // Lets fragment work posted during setup finish, so the section's views exist when the
        // test looks them up.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static String text(SettingsActivity activity, int id) {
        // The cast is unchecked: an id that is not a TextView throws ClassCastException.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The main page opens its sections; back returns to it, and back on it closes settings. */
    @Test
    public void mainPageOpensItsSectionsAndBackOnItClosesSettings() {
        SettingsActivity activity = open(null);
        activity.findViewById(R.id.txt_settings_item_about).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Version 4.5.1.4", text(activity, R.id.custom_duplicate_view_txt_description));

        // The first back leaves the about page for the main page, which the about row's presence
        // proves; the activity is not finishing yet.
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(activity.findViewById(R.id.txt_settings_item_about));
        assertFalse(activity.isFinishing());
        // On the main page, back finishes the activity; this is seen at once, without idling.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void analyticsSwitchStoresTheOptOut() {
        SettingsActivity activity = open(null);
        // Opens the analytics page directly instead of through its row.
        activity.startFragment(FragmentSettingsType.GOOGLE_ANALYTICS);
        shadowOf(Looper.getMainLooper()).idle();
        SwitchCompat analytics = activity.findViewById(R.id.settings_google_analytics_switch);
        // The switch starts checked, since no opt-out has been stored.
        assertTrue(analytics.isChecked());

        analytics.performClick();
        // The click alone stores the opt-out; nothing is idled before the preference is read.
        assertFalse(Preferences.getAppPreferences(activity).isGoogleAnalyticsEnabled());
    }

    @Test
    public void accountPageShowsTheUserAndLogsOut() {
        Context app = RuntimeEnvironment.getApplication();
        // The authenticator is set up on the application before the account page queries it.
        NimbusAuthenticator.INSTANCE.init(app);
        // commit writes synchronously, so the stored session is in place before the page opens.
        app.getSharedPreferences("nimbus.auth", Context.MODE_PRIVATE).edit()
                .putString("token", "t-1").putString("userId", "ana").commit();

        SettingsActivity activity = open("settings_my_inkspace");
        // The subtitle shows the stored user id followed by a space.
        assertEquals("ana ", text(activity, R.id.txt_inkspace_username_subtitle));

        activity.findViewById(R.id.txt_log_out_header).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The confirm button belongs to the app's own dialog layout, so it is found by id in the
        // app's R.
        dialog.findViewById(com.renreria.mate.R.id.custom_dialog_positive).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // After confirmation the session and profile are gone, and settings close.
        assertFalse(NimbusAuthenticator.INSTANCE.getHasLoggedUser());
        assertNull(NimbusAuthenticator.INSTANCE.getProfile());
        assertTrue(activity.isFinishing());
    }
}
