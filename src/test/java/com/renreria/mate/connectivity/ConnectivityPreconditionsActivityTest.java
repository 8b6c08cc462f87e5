/*
 * Starts the connectivity preconditions screen with Bluetooth on, so that only permissions stand
 * in its way, and checks which permission it asks for. The first test grants the request and feeds
 * the result back by hand. It then expects the screen to open the settings page named by
 * extraNavigateTo, finish, and mark the pad preconditions satisfied. The second test grants
 * everything except the scan permission up front and expects that one to be requested.
 */
package com.renreria.mate.connectivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.renreria.mate.settings.SettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

/** The preconditions screen asks for the location permission, then opens the device page it was sent to. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ConnectivityPreconditionsActivityTest {

    @Test
    public void asksForLocationThenOpensTheDevicePage() {
        Application app = RuntimeEnvironment.getApplication();
        // Bluetooth is switched on in the shadow adapter, so the permission is the precondition
        // left to satisfy.
        shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);
        Intent intent = new Intent(app, ConnectivityPreconditionsActivity.class).putExtra("extraNavigateTo", "Settings");
        ConnectivityPreconditionsActivity activity = Robolectric.buildActivity(ConnectivityPreconditionsActivity.class, intent).setup().get();

        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions[0]);
        // Granting in the shadow application makes later permission checks pass; the granted
        // array, as long as the request, is then handed to the screen as the system would hand it.
        shadowOf(app).grantPermissions(request.requestedPermissions);
        int[] granted = new int[request.requestedPermissions.length];
        java.util.Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);

        // With the permission granted the screen should move on: Settings maps to SettingsActivity
        // at its discovery section.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("settings_discovery", next.getStringExtra("settings_section"));
        assertTrue(activity.isFinishing());
        // The state object is a singleton read through getValue, which must now hold TRUE.
        assertEquals(Boolean.TRUE, SmartpadConnectivityState.INSTANCE.getAreSmartpadPreconditionsSatisfied().getValue());
    }

    /** Location and connect are granted, scan is not: the screen asks for scan instead of looping. */
    @Test
    public void asksForTheScanPermissionWhenOnlyItIsMissing() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);
        // Location and connect are granted before the screen starts, leaving scan as the only
        // missing permission.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_CONNECT);
        Intent intent = new Intent(app, ConnectivityPreconditionsActivity.class).putExtra("extraNavigateTo", "Settings");

        ConnectivityPreconditionsActivity activity = Robolectric.buildActivity(ConnectivityPreconditionsActivity.class, intent).setup().get();

        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertTrue(java.util.Arrays.asList(request.requestedPermissions).contains(Manifest.permission.BLUETOOTH_SCAN));
    }
}
