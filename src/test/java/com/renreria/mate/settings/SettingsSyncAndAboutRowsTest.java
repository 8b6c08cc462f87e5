/*
 * Checks two settings rows. The first is the cellular sync switch, which follows the main sync
 * switch while keeping its own stored choice. The second is the about page's licence row, which
 * opens a link. The test signs in by writing a session into the authenticator's preferences and
 * opens pages through SettingsActivityTest.open.
 */
package com.renreria.mate.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.widget.SwitchCompat;

import com.renreria.mate.preferences.Preferences;
import com.renreria.mate.settings.utils.FragmentSettingsType;
import com.renreria.nimbus.authentication.NimbusAuthenticator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsSyncAndAboutRowsTest {

    @Test
    public void cellularSyncSwitchFollowsSyncAndStoresTheChoice() {
        Context app = RuntimeEnvironment.getApplication();
        NimbusAuthenticator.INSTANCE.init(app);
        // A token and a user id here let the account page open signed in, with its sync rows.
        app.getSharedPreferences("nimbus.auth", Context.MODE_PRIVATE).edit()
                .putString("token", "t-1").putString("userId", "ana").commit();
        SettingsActivity activity = SettingsActivityTest.open("settings_my_inkspace");
        SwitchCompat cellular = activity.findViewById(R.id.settings_item_sync_over_cellular_switch);
        View sync = activity.findViewById(R.id.settings_item_enable_sync_switch);
        // Sync starts on, so the cellular switch is usable.
        assertTrue(cellular.isEnabled());

        cellular.performClick();
        assertTrue(Preferences.getInkspaceAccountPreferences(activity).getCloudSyncEnabledOverCellular());

        // Turning sync off unchecks and disables the cellular switch, yet its stored choice stays
        // true.
        sync.performClick();
        assertFalse(cellular.isChecked());
        assertFalse(cellular.isEnabled());
        assertTrue(Preferences.getInkspaceAccountPreferences(activity).getCloudSyncEnabledOverCellular());

        // Turning sync back on checks the switch again from that kept choice.
        sync.performClick();
        assertTrue(cellular.isChecked());
    }

    @Test
    public void thirdPartyLicenceRowOpensTheLicencesPage() {
        SettingsActivity activity = SettingsActivityTest.open(null);
        activity.startFragment(FragmentSettingsType.ABOUT);
        shadowOf(Looper.getMainLooper()).idle();

        activity.findViewById(R.id.settings_about_txt_third_party_license).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        // The link comes from a string resource and is carried as the started intent's data.
        assertEquals(activity.getString(R.string.settings_third_party_licenses_url), started.getDataString());
    }
}
