/*
 * Hosts the settings pages as fragments in one container of SettingsActivityView. The first page
 * is picked from the starting intent's extras, and later pages are swapped in through
 * showFragment, which uses each page's tag both to find it and as its back stack name. The
 * SettingsController built in onCreate handles the view's clicks and is handed to every
 * SettingsFragment before it is committed, and again to the restored pages after the activity is
 * recreated. Event bus messages run the live mode entry page: it is shown and subscribed on
 * StartFragmentLiveModeEvent, unsubscribed on LiveModeStatusEvent.START and popped at the next
 * onResume. Connection requests open live mode or device pairing unless files are being
 * transferred, and sign-in goes through LoginController.
 */
package com.renreria.mate.settings;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.renreria.mate.BaseActivity;
import com.renreria.mate.LiveModeActivity;
import com.renreria.mate.connectivity.SmartpadServiceState;
import com.renreria.mate.controller.LoginController;
import com.renreria.mate.dialog.LibraryDialogFragment;
import com.renreria.mate.event.PopFragmentEvent;
import com.renreria.mate.event.livemode.LiveModeStatusEvent;
import com.renreria.mate.event.livemode.StartFragmentLiveModeEvent;
import com.renreria.mate.fragment.settings.FragmentEnterLiveMode;
import com.renreria.mate.enums.DialogType;
import com.renreria.mate.listener.InkspaceLoginListener;
import com.renreria.mate.onboarding.eula.EulaTabHostFragment;
import com.renreria.mate.onboarding.eula.EulaType;
import com.renreria.mate.preferences.Preferences;
import com.renreria.mate.settings.fragments.FragmentSettingOrientation;
import com.renreria.mate.settings.fragments.FragmentSettingsDiscovery;
import com.renreria.mate.settings.fragments.FragmentSettingsExportLanguage;
import com.renreria.mate.settings.fragments.FragmentSettingsInkspace;
import com.renreria.mate.settings.fragments.FragmentSettingsMain;
import com.renreria.mate.settings.fragments.SettingsFragment;
import com.renreria.mate.settings.utils.ConnectionRequest;
import com.renreria.mate.settings.utils.FragmentSettingsType;
import com.renreria.mate.settings.view.SettingsActivityView;
import com.renreria.mate.settings.view.SettingsCommonView;
import com.renreria.mate.util.Activities;
import com.renreria.mate.util.ActivityHelper;
import com.renreria.nimbus.authentication.NimbusAuthenticator;

import kotlin.Unit;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SettingsActivity extends BaseActivity
        implements SettingsControllerListener, InkspaceLoginListener,
        LibraryDialogFragment.LibraryDialogDismissListener {
    /**
     * Passed to setCustomAnimations in enter, exit, pop enter, pop exit order: a new page slides
     * in from the right while the old one leaves to the left, and going back reverses this.
     */
    private static final int[] TRANSITION_ANIMATIONS = {com.renreria.mate.R.anim.enter_from_right, com.renreria.mate.R.anim.exit_to_left, com.renreria.mate.R.anim.enter_from_left, com.renreria.mate.R.anim.exit_to_right};

    /**
     * Used only when pairing is started for a result; onActivityResult checks it to close settings
     * after a cancelled pairing that leaves no paired device.
     */
    public static final int REQUEST_CODE_PAIR_DEVICE = 1011;

    private final FragmentManager supportFragmentManager = getSupportFragmentManager();

    private SharedPreferences sharedPreferences;

    private SettingsActivityView settingsActivityView;

    private SettingsController settingsController;

    private LoginController loginController;

    /**
     * Set when live mode starts while the entry page is present; onResume reads and clears it,
     * then pops that page.
     */
    private boolean liveModeStarted;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        super.setOrientation();

        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        settingsActivityView = findViewById(R.id.settings_activity_view);
        // The controller gets this activity both as context and as its SettingsControllerListener,
        // so its requests come back to startFragment, onConnectionRequest and the other listener
        // methods here.
        settingsController = new SettingsController(this, this, settingsActivityView, this);
        settingsActivityView.delegateClickHandling(settingsController.getClickListener());

        loginController = new LoginController(this, supportFragmentManager);

        // On a fresh start the first page is chosen from the intent; after recreation the
        // FragmentManager restores the pages, and only the controller made in this onCreate still
        // has to be handed to them.
        if (savedInstanceState == null) {
            showInitialFragment();
        } else {
            setControllerToFragmentsInBackStack();
        }
        registerEventBusListener(this, appEventBus);
    }

    @Override
    protected void onDestroy() {
        unregisterEventBusListener(this, appEventBus);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The live mode entry page leaves once live mode has started.
        if (liveModeStarted) {
            liveModeStarted = false;
            // Pops by back stack name, which showFragment sets to the tag; the inclusive flag
            // removes the entry page's own entry as well as any entries above it.
            supportFragmentManager.popBackStack(FragmentEnterLiveMode.TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    /** The device session waits for the pad to enter live mode: the live mode entry page shows meanwhile. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onStartFragmentLiveModeEvent(StartFragmentLiveModeEvent event) {
        showFragment(FragmentEnterLiveMode.class, FragmentEnterLiveMode.TAG, null, TRANSITION_ANIMATIONS);
        // commit is asynchronous, so pending transactions run now; otherwise findFragmentByTag
        // below could still return null for the page just added.
        supportFragmentManager.executePendingTransactions();
        registerEventBusListener(supportFragmentManager.findFragmentByTag(FragmentEnterLiveMode.TAG), appEventBus);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onStartLiveModeEvent(LiveModeStatusEvent event) {
        Fragment fragment = supportFragmentManager.findFragmentByTag(FragmentEnterLiveMode.TAG);
        // Other status values, or a START that arrives when the entry page is absent, change
        // nothing.
        if (event == LiveModeStatusEvent.START && fragment != null) {
            ((FragmentEnterLiveMode) fragment).stopTimerTask();
            unregisterEventBusListener(fragment, appEventBus);
            liveModeStarted = true;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPopFragmentEvent(PopFragmentEvent event) {
        // Goes through onBackPressed so the last-page check and the entry page's unsubscribe also
        // apply to pages popped by event.
        onBackPressed();
    }

    /**
     * Each back stack entry is matched to its page by the entry's name, which works because
     * showFragment uses the same string as tag and back stack name.
     */
    private void setControllerToFragmentsInBackStack() {
        int stackCount = supportFragmentManager.getBackStackEntryCount();
        if (stackCount > 0) {
            for (int i = 0; i <= stackCount - 1; i++) {
                String tag = supportFragmentManager.getBackStackEntryAt(i).getName();
                Fragment fragment = supportFragmentManager.findFragmentByTag(tag);
                // SettingsFragments take the controller directly; the orientation and terms pages
                // are not SettingsFragments, so for them only the page header is set again on the
                // controller.
                if (fragment instanceof SettingsFragment) {
                    ((SettingsFragment) fragment).setSettingsController(settingsController);
                } else if (fragment instanceof FragmentSettingOrientation) {
                    settingsController.setSettingsPageHeader(getString(R.string.settings_item_device_orientation_header));
                } else if (fragment instanceof EulaTabHostFragment) {
                    settingsController.setSettingsPageHeader(getString(R.string.terms_of_use_header));
                }
            }
        }
    }

    private void showInitialFragment() {
        Intent startingIntent = getIntent();
        // A null intent, or one without a "settings_section" extra, leaves the section empty, and
        // the switch sends it to the main page.
        String section = "";
        boolean showCancelButton = false;
        Bundle extras = null;
        if (startingIntent != null) {
            String extraSection = startingIntent.getStringExtra("settings_section");
            if (extraSection != null) {
                section = extraSection;
            }
            showCancelButton = startingIntent.getBooleanExtra("settings_show_cancel_button", false);
            extras = startingIntent.getBundleExtra("settings_fragment_extras");
        }

        Class<? extends Fragment> fragmentClass;
        String fragmentTag;
        // For example "settings_discovery" opens FragmentSettingsDiscovery under its tag with the
        // intent's fragment extras as arguments, while "settings_my_inkspace" picks no page here
        // and leaves the choice to checkAccount.
        switch (section) {
            case "settings_my_inkspace":
                fragmentClass = null;
                fragmentTag = null;
                checkAccount();
                break;
            case "settings_discovery":
                fragmentClass = FragmentSettingsDiscovery.class;
                fragmentTag = "fragments_SettingsDiscovery";
                break;
            case "settings_export_language":
                fragmentClass = FragmentSettingsExportLanguage.class;
                fragmentTag = "fragment_SettingsExportLanguage";
                break;
            default:
                fragmentClass = FragmentSettingsMain.class;
                fragmentTag = "fragment_SettingsMain";
                break;
        }
        if (showCancelButton) {
            settingsActivityView.showCancelButton();
        }
        // The first page is shown without animations; its tag still puts it on the back stack,
        // where onBackPressed later counts it as the last entry.
        if (fragmentClass != null) {
            showFragment(fragmentClass, fragmentTag, extras, null);
        }
    }

    @Override
    public void onConnectionRequest(ConnectionRequest request, boolean requestResult) {
        // A null LiveData value counts as not transferring; only a true value blocks the request
        // and shows the dialog instead.
        boolean isTransferringFiles = SmartpadServiceState.INSTANCE.isTransferringFiles().getValue() == Boolean.TRUE;
        if (isTransferringFiles) {
            showSyncInProgressDialog();
            return;
        }
        // Request values without a case are ignored.
        switch (request) {
            case LIVE_MODE:
                startActivityLiveMode();
                break;
            case PAIR_DEVICE:
                startPairDeviceActivity(requestResult);
                break;
        }
    }

    @Override
    public boolean startFragment(FragmentSettingsType settingsType) {
        Bundle args = null;
        switch (settingsType) {
            case TERMS_OF_USE:
                args = new Bundle();
                args.putSerializable("EulaType", EulaType.TERMS_OF_USE);
                break;
            case PRIVACY_POLICY:
                args = new Bundle();
                args.putSerializable("EulaType", EulaType.PRIVACY_POLICY);
                break;
            case EXPORT_LANGUAGE:
                // The export language page gets no arguments; the preference is written before the
                // page opens.
                sharedPreferences.edit().putBoolean("persistLanguageSelection", true).apply();
                break;
            case OTHER_APPS:
                args = new Bundle();
                args.putSerializable("viewType", SettingsCommonView.Type.OTHER_APPS);
                break;
            case ACCESSORIES:
                args = new Bundle();
                args.putSerializable("viewType", SettingsCommonView.Type.ACCESSORIES);
                break;
        }
        // Types without a case, like EXPORT_LANGUAGE, open with null arguments.
        showFragment(settingsType.getClazz(), settingsType.getTag(), args, TRANSITION_ANIMATIONS);
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Closes settings when the pairing screen started with REQUEST_CODE_PAIR_DEVICE is
        // cancelled and still no device is paired; a cancel with a device paired earlier keeps
        // settings open.
        if (requestCode == REQUEST_CODE_PAIR_DEVICE
                && resultCode == RESULT_CANCELED
                && !Preferences.getDevicePreferences(this).hasPairedDevice()) {
            finish();
        }
        // Every result, pairing ones included, also reaches the login controller, which gets the
        // request and result codes but not the data.
        loginController.resolveAuthenticationResult(requestCode, resultCode);
    }

    /**
     * Does nothing if a fragment with this tag is already visible, so repeated taps do not stack
     * copies. A
     * null tag leaves the page off the back stack.
     */
    private void showFragment(Class<? extends Fragment> fragmentClass, String fragmentTag, Bundle extras, int[] animations) {
        Fragment fragment = supportFragmentManager.findFragmentByTag(fragmentTag);
        boolean isFragmentVisible = fragment != null && fragment.isVisible();

        if (!isFragmentVisible) {
            // The controller is set before commit because the shown pages call initSettings from
            // onCreateView, which reads it; pages that are not SettingsFragments get none.
            Fragment newFragment = Fragment.instantiate(this, fragmentClass.getName());
            if (newFragment instanceof SettingsFragment) {
                ((SettingsFragment) newFragment).setSettingsController(settingsController);
            }
            if (extras != null) {
                newFragment.setArguments(extras);
            }
            FragmentTransaction ft = supportFragmentManager.beginTransaction();
            if (animations != null) {
                // Expects four animation resources in the order setCustomAnimations takes; a
                // shorter array would throw.
                ft.setCustomAnimations(animations[0], animations[1], animations[2], animations[3]);
            }
            // replace removes the current page from the container, so one page shows at a time and
            // back brings the previous one from the stack.
            ft.replace(settingsActivityView.getContainerId(), newFragment, fragmentTag);
            if (fragmentTag != null) {
                ft.addToBackStack(fragmentTag);
            }
            ft.commit();
        }
    }

    @Override
    public void onInkSpaceLoginRequested() {
        loginController.showInkSpaceLoginDialog();
    }

    @Override
    public void onToolbarActionButtonPressed() {
        onBackPressed();
    }

    @Override
    public void onLibraryDialogDismissed(DialogType dialogType) {

    }

    @Override
    public void startConnectivityPreconditionActivity(String intentValue) {
        Intent intent = ActivityHelper.intentTo(Activities.ConnectivityPreconditions.INSTANCE);
        intent.putExtra("extraNavigateTo", intentValue);
        // Live mode opened from here starts on a new page, as startActivityLiveMode does.
        sharedPreferences.edit().putInt("currentNotePosition", -1).apply();
        startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        // One entry left means only the first page remains, so the activity closes instead of
        // popping to an empty container.
        if (supportFragmentManager.getBackStackEntryCount() == 1) {
            finish();
        } else {
            // The live mode entry page, left before live mode started, leaves the app bus too.
            Fragment fragment = supportFragmentManager.findFragmentByTag(FragmentEnterLiveMode.TAG);
            if (fragment != null) {
                unregisterEventBusListener(fragment, appEventBus);
            }
            super.onBackPressed();
        }
    }

    private void checkAccount() {
        // Signed-in users go straight to the Inkspace page, without animation and on the back
        // stack under its tag.
        if (loginController.isUserLoggedIn()) {
            showFragment(FragmentSettingsInkspace.class,
                    "fragment_SettingsInkspace",
                    null,
                    null);
        } else {
            // onCloudLoginSuccess runs only when the login ends with a signed-in user.
            loginController.subscribeForLogin(() -> settingsController.onCloudLoginSuccess());
            // The success callback is subscribed before login starts; the authenticator login runs
            // only if checkIsLoginAllowed invokes this lambda, which returns Unit for the Kotlin
            // function type.
            loginController.checkIsLoginAllowed(() -> {
                NimbusAuthenticator.INSTANCE.login(SettingsActivity.this);
                return Unit.INSTANCE;
            });
        }
    }

    private void showSyncInProgressDialog() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.live_mode_alert_sync_title)
                .setMessage(R.string.live_mode_alert_sync_description)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> dialog.dismiss())
                .show();
    }

    private void startActivityLiveMode() {
        Intent intent = new Intent(this, LiveModeActivity.class);
        sharedPreferences.edit().putInt("currentNotePosition", -1).apply();
        startActivity(intent);
        // Same slide as forward page changes inside settings.
        overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_left);
    }

    private void startPairDeviceActivity(boolean requestResult) {
        Intent intent = ActivityHelper.intentTo(Activities.PairDevice.INSTANCE);
        // Only a started-for-result pairing reports back to onActivityResult, so only then can a
        // cancelled pairing close settings.
        if (requestResult) {
            startActivityForResult(intent, REQUEST_CODE_PAIR_DEVICE);
        } else {
            startActivity(intent);
        }
    }
}
