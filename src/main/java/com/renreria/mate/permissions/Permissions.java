/*
 * Runtime permission requests for one fixed set: location, which on Android 12 and later adds
 * Bluetooth connect and scan, or storage. Factory methods build an instance and set its dialog
 * messages. startAction calls the granted listener at once when every permission in the set is
 * held, and otherwise passes the instance to the PermissionHandler. The host must forward the
 * system result to onRequestPermissionsResult, which either calls the listener or may open a
 * dialog leading to the app's settings. Several boolean flags are shared between the dialogs and
 * those callbacks.
 */
package com.renreria.mate.permissions;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

public class Permissions {
    /**
     * Default code; onRequestPermissionsResult ignores results whose code differs from
     * requestCode, so after setRequestCode the same value must reach the request and the result.
     */
    public static final int REQUEST_CODE_PERMISSIONS = 100;

    private int requestCode = REQUEST_CODE_PERMISSIONS;
    /**
     * Set when the fragment explanation dialog is shown, and cleared when its button starts the
     * request.
     */
    private boolean showExplanation = false;
    /**
     * Set when the settings dialog opens and cleared only by its negative button; the settings
     * button leaves it true.
     */
    private boolean showSettingsDialog = false;
    private String[] permissions;
    private DialogConfig settings;
    private DialogConfig explanation;
    private DialogProvider dialogProvider;

    /**
     * Starts true; disableGoToSettingsDialog clears it, and so does showing any explanation
     * dialog, after which a denial never opens the settings dialog for this instance.
     */
    private boolean showGoToSettings;
    private PermissionHandler permissionHandler;
    private PermissionGrantedListener permissionGrantedListenerCallback;

    /**
     * Private, so instances come only from the factories, which add the message; both dialogs get
     * a title, the settings one gets two buttons and the explanation only a positive one.
     */
    private Permissions(@NonNull String[] permissions, @NonNull PermissionHandler permissionHandler) {
        this.permissionHandler = permissionHandler;
        this.permissions = permissions;

        settings = new DialogConfig()
                        .setTitle(R.string.permission_title)
                        .setPositiveButton(R.string.permission_settings)
                        .setNegativeButton(R.string.permission_cancel);

        explanation = new DialogConfig()
                        .setTitle(R.string.permission_title)
                        .setPositiveButton(R.string.permission_ok);

        dialogProvider = new AppCompatDialogProvider();
        showGoToSettings = true;
    }

    /**
     * Without this overload no listener is set, and a grant produces no callback.
     */
    public static Permissions location(@NonNull PermissionHandler permissionHandler, PermissionGrantedListener permissionGrantedListener) {
        Permissions permissions = location(permissionHandler);
        permissions.setPermissionGrantedListenerCallback(permissionGrantedListener);
        return permissions;
    }

    public static Permissions location(@NonNull PermissionHandler permissionHandler) {
        String[] permission;

        // Order matters: hasPermission reads entries by index, and the rationale checks use only
        // index 0, fine location.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            permission = new String[] {
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.BLUETOOTH_CONNECT,
                    Manifest.permission.BLUETOOTH_SCAN
            };
        } else {
            permission = new String[] { Manifest.permission.ACCESS_FINE_LOCATION };
        }

        Permissions permissions = new Permissions(permission, permissionHandler);
        permissions.explanation.setMessage(R.string.location_required_no_play_services);
        permissions.settings.setMessage(R.string.permission_settings_message_location);
        return permissions;
    }

    public static Permissions storage(@NonNull PermissionHandler permissionHandler, PermissionGrantedListener permissionGrantedListener) {
        Permissions permissions = storage(permissionHandler);
        permissions.setPermissionGrantedListenerCallback(permissionGrantedListener);
        return permissions;
    }

    public static Permissions storage(@NonNull PermissionHandler permissionHandler) {
        // A single entry, so on Android 12 and later hasPermission treats the missing second and
        // third entries as granted.
        String[] permission = new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE };

        Permissions permissions = new Permissions(permission, permissionHandler);
        permissions.explanation.setMessage(R.string.permission_explanation_message_storage);
        permissions.settings.setMessage(R.string.permission_settings_message_storage);
        return permissions;
    }

    /**
     * Static and unrelated to any instance's state: requests storage and fine location together
     * under the caller's code, without the Bluetooth permissions.
     */
    public static void requestAllPermission(Activity activity, int requestCode) {
        ActivityCompat.requestPermissions(activity,
                new String[] {
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.ACCESS_FINE_LOCATION
                },
                requestCode);
    }

    public void disableGoToSettingsDialog() {
        showGoToSettings = false;
    }

    /**
     * When everything is already held, the listener fires without any dialog or system prompt.
     */
    public void startAction(Context context) {
        if (hasPermission(context)) {
            permissionGranted();
        } else {
            permissionHandler.requestPermission(this);
        }
    }

    /**
     * When the system wants a rationale for the first permission, the request starts only after
     * the dialog button is pressed. Unlike the fragment path, this does not set showExplanation.
     */
    public void requestPermissionWithExplanation(final Activity activity) {
        if (showExplanation(activity)) {
            DialogInterface.OnClickListener modeListener = (dialog, which) -> requestPermission(activity, requestCode);
            dialogProvider.createDialog(activity, explanation, modeListener, null).show();

            showGoToSettings = false;
        } else {
            requestPermission(activity, requestCode);
        }
    }

    public void requestPermissionWithExplanation(final Fragment fragment) {
        if (showExplanation(fragment)) {
            showExplanationDialog(fragment);
        } else {
            requestPermission(fragment, requestCode, false);
        }
    }

    /**
     * The button requests with true, which clears showExplanation again, so the flag is true only
     * while the dialog waits.
     */
    public void showExplanationDialog(final Fragment fragment) {
        DialogInterface.OnClickListener modeListener = (dialog, which) -> requestPermission(fragment, requestCode, true);
        dialogProvider.createDialog(fragment.requireContext(), explanation, modeListener, null).show();

        showGoToSettings = false;
        showExplanation = true;
    }

    public boolean getShouldShowExplanation() {
        return showExplanation;
    }

    public boolean getShowSettingsDialog() {
        return showSettingsDialog;
    }

    /**
     * Only grantResults[0] is read, so the first permission in the set decides. An empty array, as
     * when the request is cancelled, falls to the denial branch. After a denial, a false rationale
     * answer means the system will not prompt again, so the settings dialog is the remaining path,
     * unless showGoToSettings was cleared.
     */
    public void onRequestPermissionsResult(final Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == this.requestCode) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                permissionGranted();
            } else if (!showExplanation(activity) && showGoToSettings) {
                showGoToSettingsDialog(activity);
            }
        }
    }

    public void showGoToSettingsDialog(final Activity activity) {
        showSettingsDialog = true;
        DialogInterface.OnClickListener settingsListener = (dialog, which) -> {
            Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            // The package: URI opens this app's own details screen in system settings.
            intent.setData(Uri.parse("package:" + activity.getPackageName()));
            activity.startActivity(intent);
        };

        DialogInterface.OnClickListener cancelListener = (dialog, which) -> showSettingsDialog = false;
        dialogProvider.createDialog(activity, settings, settingsListener, cancelListener).show();
    }

    public int getRequestCode() {
        return requestCode;
    }

    public void setRequestCode(int requestCode) {
        this.requestCode = requestCode;
    }

    public DialogConfig getSettings() {
        return settings;
    }

    private void setPermissionGrantedListenerCallback(PermissionGrantedListener listener) {
        this.permissionGrantedListenerCallback = listener;
    }

    public void setDialogProvider(DialogProvider dialogProvider) {
        this.dialogProvider = dialogProvider;
    }

    /**
     * On Android 12 and later up to three entries are checked, and any absent entry counts as
     * granted. In the location set, fine location granted but Bluetooth connect denied gives
     * DENIED, so the result is false. Below Android 12 only entry 0 is checked.
     */
    private boolean hasPermission(Context context) {
        int permissionState;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            int fineLocationPermissionState = getPermissionState(context, permissions[0]);
            // single-permission sets (e.g. storage) have no second entry
            int bluetoothConnectPermissionState = permissions.length > 1
                    ? getPermissionState(context, permissions[1])
                    : PackageManager.PERMISSION_GRANTED;
            int bluetoothScanPermissionState = permissions.length > 2
                    ? getPermissionState(context, permissions[2])
                    : PackageManager.PERMISSION_GRANTED;

            permissionState = (fineLocationPermissionState == PackageManager.PERMISSION_GRANTED && bluetoothConnectPermissionState == PackageManager.PERMISSION_GRANTED
                    && bluetoothScanPermissionState == PackageManager.PERMISSION_GRANTED)
                    ? PackageManager.PERMISSION_GRANTED
                    : PackageManager.PERMISSION_DENIED;
        } else {
            permissionState = getPermissionState(context, permissions[0]);
        }

        return permissionState == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Static check that needs no instance, so its answer matches hasPermission for the location
     * set on either side of Android 12.
     */
    public static boolean isLocationPermissionGranted(Context context) {
        boolean hasPermission;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            boolean fineLocation = getPermissionState(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
            boolean bluetoothConnect = getPermissionState(context, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED;
            boolean bluetoothScan = getPermissionState(context, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED;

            hasPermission = fineLocation && bluetoothConnect && bluetoothScan;
        } else {
            hasPermission = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        }

        return hasPermission;
    }

    private boolean showExplanation(Activity activity) {
        return showExplanation(activity, permissions[0]);
    }

    /**
     * Asks the fragment rather than ActivityCompat, and also looks at entry 0 only.
     */
    private boolean showExplanation(Fragment fragment) {
        return fragment.shouldShowRequestPermissionRationale(permissions[0]);
    }

    private static boolean showExplanation(Activity activity, String permission) {
        return ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
    }

    private void requestPermission(Activity activity, int requestCode) {
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }

    /**
     * True only when called from the explanation dialog's button, where it clears the flag set
     * when that dialog was shown.
     */
    private void requestPermission(Fragment fragment, int requestCode, boolean showExplanation) {
        if (showExplanation) {
            this.showExplanation = false;
        }

        fragment.requestPermissions(permissions, requestCode);
    }

    private static int getPermissionState(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission);
    }

    /**
     * Both the startAction path and the result path end here, and a null listener makes the grant
     * silent.
     */
    private void permissionGranted() {
        if (permissionGrantedListenerCallback != null) {
            permissionGrantedListenerCallback.onGranted();
        }
    }
}
