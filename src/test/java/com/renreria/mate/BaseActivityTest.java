/*
 * Two tests of BaseActivity. The first turns the Bluetooth adapter off and registers the activity
 * twice on the bluetooth EventBus. It then posts an enable request and expects the system's enable
 * prompt, which it cancels; the cancellation must be reported exactly once as a failure. A second
 * request with the adapter on must report already enabled. The second test stores a paired pad's
 * device type and address and resets AppServiceManager's running flag, then expects that creating
 * the activity starts SmartpadService.
 */
package com.renreria.mate;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import com.renreria.mate.controller.EventBusProvider;
import com.renreria.mate.event.SparkSetup;
import com.renreria.mate.persistence.Preferences;
import com.renreria.mate.service.AppServiceManager;
import com.renreria.mate.service.SmartpadService;
import com.renreria.smartpad.StandInPad;
import com.renreria.smartpad.enums.DeviceType;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** A screen asked to switch Bluetooth on asks the user and posts the answer on the bluetooth bus; a paired pad's service runs with the screens. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BaseActivityTest {

    public static class StatusRecorder {
        final List<SparkSetup.BluetoothStatusEvent> seen = new ArrayList<>();

        @Subscribe
        public void onEvent(SparkSetup.BluetoothStatusEvent event) {
            seen.add(event);
        }
    }

    @Test
    public void bluetoothSwitchOnRequestReportsTheUsersAnswer() {
        BaseActivity activity = Robolectric.buildActivity(BaseActivity.class).setup().get();
        BluetoothAdapter adapter = ((BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(false);
        EventBus bus = EventBusProvider.getBluetoothEventBus();
        // registered twice, as the onboarding screen does (onCreate and onStart)
        activity.registerEventBusListener(activity, bus);
        // The second registration must not double delivery: the singleton-list assertion below
        // requires exactly one failure event despite the two calls.
        activity.registerEventBusListener(activity, bus);
        StatusRecorder recorder = new StatusRecorder();
        bus.register(recorder);
        try {
            bus.post(SparkSetup.BluetoothActionEvent.REQUEST_ENABLE);
            // Takes the request the activity started for a result, which holds the intent that
            // asks the user to switch Bluetooth on.
            ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
            assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
            // receiveResult passes RESULT_CANCELED to the activity's result handling, as if the
            // user had declined.
            shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
            assertEquals(Collections.singletonList(SparkSetup.BluetoothStatusEvent.ENABLE_REQUEST_FAILED), recorder.seen);

            shadowOf(adapter).setEnabled(true);
            bus.post(SparkSetup.BluetoothActionEvent.REQUEST_ENABLE);
            // Index 1 holds the event from the second request, after the failure event at index 0.
            assertEquals(SparkSetup.BluetoothStatusEvent.ALREADY_ENABLED, recorder.seen.get(1));
        } finally {
            // The bluetooth bus is shared through EventBusProvider, so both listeners are removed
            // even on failure to keep them out of later tests.
            bus.unregister(recorder);
            activity.unregisterEventBusListener(activity, bus);
        }
    }

    @Test
    public void aPairedPadsServiceStartsWithTheScreens() {
        Application app = org.robolectric.RuntimeEnvironment.getApplication();
        shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);
        Preferences.getDevicePreferences(app).setDeviceType(DeviceType.DISCOVERY);
        Preferences.getDevicePreferences(app).setDeviceAddress(StandInPad.ADDRESS);
        // Resetting the static flag stops an earlier test's service start from making the manager
        // skip this one.
        ReflectionHelpers.setStaticField(AppServiceManager.class, "isServiceRunning", false);

        Robolectric.buildActivity(BaseActivity.class).setup();
        // getNextStartedService returns the first service the screen started, and its class must
        // be SmartpadService.
        assertEquals(SmartpadService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
