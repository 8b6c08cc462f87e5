/*
 * Opens SettingsActivity straight on the device section for a Discovery pad and drives its rows
 * with clicks. Each test then checks one effect: the wizard being started, an unpair event on the
 * spark communication bus, a stored name, or the live mode entry fragment. Dialogs are reached
 * through ShadowDialog and confirmed with their positive button.
 */
package com.renreria.mate.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.renreria.mate.PairNewSparkActivity;
import com.renreria.mate.controller.EventBusProvider;
import com.renreria.mate.event.UnpairDeviceRequested;
import com.renreria.mate.event.livemode.StartFragmentLiveModeEvent;
import com.renreria.mate.fragment.settings.FragmentEnterLiveMode;
import com.renreria.mate.preferences.Preferences;
import com.renreria.smartpad.StandInPad;
import com.renreria.smartpad.enums.DeviceType;

import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The device page: pairing a new device, unpairing, and the live mode entry page. */
@RunWith(RobolectricTestRunner.class)
public class DevicePageTest {

    /**
     * Collects each UnpairDeviceRequested posted on the bus it is registered with, so the test can
     * count them.
     */
    public static class UnpairRecorder {
        final List<UnpairDeviceRequested> seen = new ArrayList<>();

        @Subscribe
        public void onEvent(UnpairDeviceRequested event) {
            seen.add(event);
        }
    }

    private static SettingsActivity openDevicePage() {
        Context app = RuntimeEnvironment.getApplication();
        // A stored type and address let the page open for an already paired pad. The intent extra
        // picks the device section of settings directly.
        Preferences.getDevicePreferences(app).setDeviceType(DeviceType.DISCOVERY);
        Preferences.getDevicePreferences(app).setDeviceAddress(StandInPad.ADDRESS);
        Intent intent = new Intent(app, SettingsActivity.class).putExtra("settings_section", "settings_discovery");
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        // Runs work the activity posted during setup before the test starts clicking.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void pairNewDeviceOpensTheWizardAndUnpairTellsTheSession() {
        SettingsActivity activity = openDevicePage();
        activity.findViewById(R.id.txt_pair_new_device_header).performClick();
        // Only the start request is checked; Robolectric records it without launching the wizard.
        assertEquals(PairNewSparkActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        UnpairRecorder recorder = new UnpairRecorder();
        // Registered only around the unpair step and removed in finally, because the bus outlives
        // the test.
        EventBusProvider.getSparkCommunicationEventBus().register(recorder);
        try {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            activity.findViewById(R.id.txt_debug_unpair_device).performClick();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // Exactly one: a repeated post from the same confirmation would fail here.
            assertEquals(1, recorder.seen.size());
        } finally {
            EventBusProvider.getSparkCommunicationEventBus().unregister(recorder);
        }
    }

    @Test
    public void renameTakesOnlyANameThatIsNotBlank() {
        SettingsActivity activity = openDevicePage();
        activity.findViewById(R.id.txt_discovery_name).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText name = dialog.findViewById(R.id.rename_device_edit);
        // Two full-width spaces: the name looks empty, yet String.trim leaves these characters in
        // place. The confirm button must still stay disabled.
        name.setText("\u3000\u3000");
        assertFalse(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());

        name.setText("Desk pad");
        // With a real name the button is enabled, and the click stores it.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Lets posted save work finish before the preference is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Desk pad", Preferences.getDevicePreferences(activity).getDeviceName());
    }

    @Test
    public void liveModeEntryPageShowsWhileTheSessionWaitsForThePad() {
        SettingsActivity activity = openDevicePage();
        // Sent on the app bus, not the spark communication bus. The fragment is looked up right
        // after the post, with no looper idle in between.
        EventBusProvider.getAppEventBus().post(new StartFragmentLiveModeEvent());
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag(FragmentEnterLiveMode.TAG));
    }
}
