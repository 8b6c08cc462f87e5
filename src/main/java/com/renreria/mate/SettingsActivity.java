/*
 * Hosts the settings screens as a stack of fragments in one container view. Clicks go to a
 * SettingsController, which calls back into this activity to swap fragments, open web pages in
 * custom tabs, or start other activities. On a fresh start the first fragment is chosen from
 * intent extras. After recreation, the new controller is handed to the fragments restored from the
 * back stack. Event bus subscriptions, registered in onStart and removed in onStop, let bus events
 * start live mode, pop screens and close the activity.
 */
package com.renreria.mate;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import androidx.annotation.Nullable;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import android.view.View;

import com.renreria.mate.preferences.analytics.FirebaseAnalyticsUtils;
import com.renreria.mate.controller.EventBusProvider;
import com.renreria.mate.controller.SettingsController;
import com.renreria.mate.event.PopFragmentEvent;
import com.renreria.mate.event.SparkStopServiceActionEvent;
import com.renreria.mate.event.cloud.CloudLoginSuccessfulEvent;
import com.renreria.mate.event.livemode.LiveModeStatusEvent;
import com.renreria.mate.event.livemode.StartFragmentLiveModeEvent;
import com.renreria.mate.fragment.settings.FragmentEnterLiveMode;
import com.renreria.mate.fragment.settings.FragmentGoogleAnalytics;
import com.renreria.mate.fragment.settings.FragmentSettingsAbout;
import com.renreria.mate.fragment.settings.FragmentSettingsCommon;
import com.renreria.mate.fragment.settings.FragmentSettingsDeviceOrientation;
import com.renreria.mate.fragment.settings.FragmentSettingsDiscovery;
import com.renreria.mate.fragment.settings.FragmentSettingsExportLanguage;
import com.renreria.mate.fragment.settings.FragmentSettingsInkspace;
import com.renreria.mate.fragment.settings.FragmentSettingsMain;
import com.renreria.mate.fragment.settings.FragmentSettingsTermsOfUse;
import com.renreria.mate.fragment.settings.SettingsFragment;
import com.renreria.mate.listener.AppRemoteOperationListener;
import com.renreria.mate.listener.InkspaceLoginListener;
import com.renreria.mate.listener.SettingsControllerListener;
import com.renreria.mate.permissions.PermissionGrantedListener;
import com.renreria.mate.permissions.Permissions;
import com.renreria.mate.view.CustomDialog;
import com.renreria.mate.view.SettingsActivityView;
import com.renreria.mate.view.settings.SettingsCommonView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class SettingsActivity extends BaseActivity implements SettingsControllerListener, InkspaceLoginListener {

	private static final boolean DEBUG = false;

	private static final String TAG = SettingsActivity.class.getSimpleName();
	/**
	 * Fetched once, when the activity object is constructed, and shared by every navigation method
	 * below.
	 */
	private final FragmentManager supportFragmentManager = getSupportFragmentManager();

	/**
	 * The controller subscribes to this bus, and onBackPressed posts LiveModeStatusEvent.EXIT to
	 * it.
	 */
	private final EventBus sparkEventBus = EventBusProvider.getSparkCommunicationEventBus();
	private SettingsController settingsController;
	private SettingsActivityView settingsActivityView;
	private FirebaseAnalyticsUtils firebaseAnalyticsUtils;

	/**
	 * The order matches setCustomAnimations(enter, exit, popEnter, popExit): a new screen slides
	 * in from the right while the old one leaves to the left, and going back reverses both.
	 */
	private static final int[] TRANSITION_ANIMATIONS = new int[]{
			R.anim.enter_from_right,
			R.anim.exit_to_left,
			R.anim.enter_from_left,
			R.anim.exit_to_right
	};

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_settings);
		super.setOrientation();

		settingsActivityView = ((SettingsActivityView)findViewById(R.id.settings_activity_view));
		// The controller receives both the view and this activity as its listener, so its
		// callbacks land in the start/on methods below.
		settingsController = new SettingsController(settingsActivityView, this);
		settingsActivityView.delegateClickHandling(settingsController);
		firebaseAnalyticsUtils = FirebaseAnalyticsUtils.getInstance(this);

		// A null bundle means a fresh launch. Otherwise the fragment manager restores the
		// fragments itself, but they still hold the previous controller, so the one built above is
		// pushed into each.
		if (savedInstanceState == null) {

			showInitialFragment();

		} else {

			setControllerToFragmentsInBackStack();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected boolean isNoteTransferAllowed() {
		return true;
	}

	/**
	 * Looks up each back stack entry's fragment by using the entry name as a tag. This works only
	 * because showFragment passes the same string as both tag and back stack name. The cast
	 * assumes every entry is a SettingsFragment.
	 */
	private void setControllerToFragmentsInBackStack() {

		int count = supportFragmentManager.getBackStackEntryCount();
		if (count > 0) {

			for(int i = 0; i <= count - 1; i++) {

				String frName = supportFragmentManager.getBackStackEntryAt(i).getName();
				Fragment fr = supportFragmentManager.findFragmentByTag(frName);
				((SettingsFragment) fr).setSettingsController(settingsController);
			}
		}
	}




	/**
	 * Picks the first screen from the "settings_section" extra. For example, "settings_discovery"
	 * shows FragmentSettingsDiscovery, while a missing or unknown value shows
	 * FragmentSettingsMain. "settings_my_inkspace" leaves fragmentClass null and lets checkAccount
	 * decide.
	 */
	private void showInitialFragment() {

		// What fragment should be selected?
		Class<? extends SettingsFragment> fragmentClass = null;
		String fragmentTag = null;
		Bundle fragmentExtras = null;
		boolean showCancelButton = false;

		final Intent intent = getIntent();
		if (intent != null) {

			String actionArg = intent.getStringExtra("settings_section");
			// A switch on a null String throws NullPointerException, so null becomes "", which
			// falls through to the default main screen.
			if (actionArg == null) {
				actionArg = "";
			}

			// Should we show the cancel button?
			showCancelButton = intent.getBooleanExtra("settings_show_cancel_button", false);

			// Extract the extras for the fragment
			fragmentExtras = intent.getBundleExtra("settings_fragment_extras");

			switch (actionArg) {

				case "settings_discovery": {
					fragmentClass = FragmentSettingsDiscovery.class;
					fragmentTag = "fragments_SettingsDiscovery";
				} break;

				case "settings_my_inkspace": {
					// checkAccount either shows the inkspace fragment itself or starts a login.
					// fragmentClass stays null, so the showFragment call at the end is skipped.
					checkAccount();
				} break;

				case "settings_export_language": {
					fragmentClass = FragmentSettingsExportLanguage.class;
					fragmentTag = "fragment_SettingsExportLanguage";
				} break;

				default: {
					fragmentClass = FragmentSettingsMain.class;
					fragmentTag = "fragment_SettingsMain";
				}
			}
		}
		else {
			fragmentClass = FragmentSettingsMain.class;
			fragmentTag = "fragment_SettingsMain";
		}

		// Show the cancel button?
		if (showCancelButton) {
			settingsActivityView.showCancelButton();
		}

		if (fragmentClass != null) {
			// Passing null animations means the first screen appears without a slide.
			showFragment(fragmentClass, fragmentTag, fragmentExtras, null);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Convenience overload for screens that need no arguments.
	 */
	private Fragment showFragment(Class<? extends SettingsFragment> fragmentClass, String tag, int[] animations) {
		return showFragment(fragmentClass, tag, null, animations);
	}

	/**
	 * Returns the existing fragment without any transaction when one with this tag is already
	 * visible, so a repeated tap on the same item does nothing. Otherwise a new instance gets the
	 * controller and any arguments before it replaces the container's content. A non-null tag is
	 * also pushed onto the back stack under the same name.
	 */
	private Fragment showFragment(Class<? extends SettingsFragment> fragmentClass, String tag, Bundle args, int[] animations) {

		Fragment fragment = supportFragmentManager.findFragmentByTag(tag);
		if (fragment == null || !fragment.isVisible()) {

			fragment = Fragment.instantiate(this, fragmentClass.getName());
			((SettingsFragment) fragment).setSettingsController(settingsController);
			if (args != null) {
				fragment.setArguments(args);
			}

			FragmentTransaction transaction = supportFragmentManager.beginTransaction();
			if (animations != null) {
				// The array must hold at least four entries, in the order described at
				// TRANSITION_ANIMATIONS.
				transaction.setCustomAnimations(animations[0], animations[1], animations[2], animations[3]);
			}
			transaction.replace(settingsActivityView.getContainerId(), fragment, tag);
			if (tag != null) {
				// Using the tag as the back stack name is what lets
				// setControllerToFragmentsInBackStack find fragments again and what onBackPressed
				// counts.
				transaction.addToBackStack(tag);
			}
			transaction.commit();
		}

		return fragment;
	}

	@Override
	public void startFragmentSettingsDiscovery() {
		showFragment(FragmentSettingsDiscovery.class, "fragments_SettingsDiscovery", TRANSITION_ANIMATIONS);
	}

	@Override
	public void startFragmentSettingsInkspace() {
		showFragment(FragmentSettingsInkspace.class, "fragment_SettingsInkspace", TRANSITION_ANIMATIONS);
	}


	@Override
	public void onInkSpaceLoginRequested() {
		super.showInkSpaceLoginDialog();
	}

	@Override
	public void onInkSpaceLoginSuccessful() {
		startFragmentSettingsInkspace();
	}

	@Override
	public void startFragmentDeviceOrientation() {
		showFragment(FragmentSettingsDeviceOrientation.class, "fragment_SettingsDeviceOrientation", TRANSITION_ANIMATIONS);
	}

	@Override
	public Fragment startFragmentLiveMode() {
		// The fragment is returned so onStartFragmentLiveModeEvent can subscribe it to the app
		// bus.
		return showFragment(FragmentEnterLiveMode.class, FragmentEnterLiveMode.TAG, TRANSITION_ANIMATIONS);
	}


	@Subscribe
	public void onStartFragmentLiveModeEvent(StartFragmentLiveModeEvent event){
		Fragment fragment = startFragmentLiveMode();
		// This subscription is removed again when live mode starts or when the user backs out.
		registerEventBusListener(fragment, EventBusProvider.getAppEventBus());
	}


	@Subscribe
	public void onStartLiveModeEvent(LiveModeStatusEvent event) {
		// Only START is acted on; every other status is ignored here.
		if(event == LiveModeStatusEvent.START) {

			firebaseAnalyticsUtils.makeScreenChangeAnalyticsEvent("LiveMode");
			Intent intent = new Intent(this, LiveModeActivity.class);
			// Launched for a result, with the same slide animation used between fragments.
			startActivityWithSlideTransition(intent, 1008);
			FragmentEnterLiveMode fragmentLiveMode = (FragmentEnterLiveMode) supportFragmentManager.findFragmentByTag(FragmentEnterLiveMode.TAG);
			// Assumes the live mode fragment is still in the manager, which holds while it was
			// opened through startFragmentLiveMode.
			fragmentLiveMode.stopTimerTask();
			unregisterEventBusListener(fragmentLiveMode, EventBusProvider.getAppEventBus());
			// The pop runs through the view's message queue 20 ms later, after this event handler
			// has returned, rather than inline.
			settingsActivityView.postDelayed(supportFragmentManager::popBackStackImmediate,20);
		}

	}


	@Subscribe
	public void PopFragmentEvent(PopFragmentEvent event) {
		onBackPressed();
	}

	@Override
	public void startFragmentAbout() {
		showFragment(FragmentSettingsAbout.class, "fragment_SettingsAbout", TRANSITION_ANIMATIONS);
	}

	@Override
	public void startFragmentAccessories() {
		Bundle args = new Bundle();
		// The shared FragmentSettingsCommon reads "viewType" to choose its content. Distinct tags
		// keep the accessories and other-apps screens apart on the back stack.
		args.putSerializable("viewType", SettingsCommonView.Type.ACCESSORIES);
		showFragment(FragmentSettingsCommon.class, "fragment_SettingsAccessories", args, TRANSITION_ANIMATIONS);
	}

	@Override
	public void startFragmentOtherApps() {
		Bundle args = new Bundle();
		args.putSerializable("viewType", SettingsCommonView.Type.OTHER_APPS);
		showFragment(FragmentSettingsCommon.class, "fragment_SettingsOtherApps", args, TRANSITION_ANIMATIONS);
	}

	@Override
	public void onStartExportLanguage() {
		showFragment(FragmentSettingsExportLanguage.class, "fragment_SettingsExportLanguage", TRANSITION_ANIMATIONS);
	}

	@Override
	public void onStartInkSpaceHomepage() {
		Uri uri = Uri.parse(getResources().getString(R.string.settings_inkspace_my_inkspace_url));
		followLink(uri);
	}

	@Override
	public void onTermsOfUseClicked() {
		showFragment(FragmentSettingsTermsOfUse.class, "fragment_SettingsTermsOfUse", TRANSITION_ANIMATIONS);
	}

	@Override
	public void onGoogleAnalyticsClicked() {
		showFragment(FragmentGoogleAnalytics.class, "fragment_SettingsGoogleAnalytics", TRANSITION_ANIMATIONS);
	}

	@Override
	public void onGiveUsFeedbackClicked() {
		Uri uri = Uri.parse(getString(R.string.user_survey_dialog_link));
		CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
		CustomTabsIntent customTabsIntent = builder.build();
		// Starting an activity from the application context rather than an activity requires
		// FLAG_ACTIVITY_NEW_TASK on Android.
		customTabsIntent.intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		customTabsIntent.launchUrl(getApplicationContext(), uri);
	}

	@Override
	public void onThirdPartyLicensesClicked() {
		Uri uri = Uri.parse(getResources().getString(R.string.settings_third_party_licenses_url));
		followLink(uri);
	}

	@Override
	public void onAccessoriesButtonClicked() {
		Uri uri = Uri.parse(getString(R.string.settings_accessories_url));
		followLink(uri);
	}

	@Override
	public void onOtherAppsButtonClicked() {
		Uri uri = Uri.parse(getString(R.string.settings_other_apps_bamboo_paper_url));
		followLink(uri);
	}

	/**
	 * Opens the page in a custom tab launched from this activity, so no task flag is needed.
	 */
	private void followLink(Uri uri) {
		CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
		CustomTabsIntent customTabsIntent = builder.build();
		customTabsIntent.launchUrl(this, uri);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Balanced by onStop. The controller listens on three buses, but this activity's
		// @Subscribe methods listen only on the spark communication bus.
		registerEventBusListener(settingsController, appEventBus);
		registerEventBusListener(settingsController, sparkEventBus);
		registerEventBusListener(settingsController, EventBusProvider.getBluetoothEventBus());
		registerEventBusListener(this, EventBusProvider.getSparkCommunicationEventBus());
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Mirrors onStart, so neither object receives events while the activity is stopped.
		unregisterEventBusListener(settingsController, appEventBus);
		unregisterEventBusListener(settingsController, sparkEventBus);
		unregisterEventBusListener(settingsController, EventBusProvider.getBluetoothEventBus());
		unregisterEventBusListener(this, EventBusProvider.getSparkCommunicationEventBus());
	}

	@Override
	public void startTutorialsScreen() {
		Uri uri = Uri.parse(getResources().getString(R.string.tutorials_url));
		followLink(uri);
	}

	@Override
	public void startHelpScreen() {
		Uri uri = Uri.parse(getResources().getString(R.string.settings_help_url));
		followLink(uri);
	}

	@Override
	public void startActivityPairNewDevice() {
		// Runs only after location permission is granted; the pairing screen is told it was
		// started from the library.
		PermissionGrantedListener listener = new PermissionGrantedListener() {
			@Override
			public void onGranted() {
				Intent intent = new Intent(SettingsActivity.this, PairNewSparkActivity.class);
				intent.putExtra("startFromLibrary", true);
				startActivity(intent);
			}
		};

		Permissions.location(this, listener).startAction(this);
	}


	private void startActivityWithSlideTransition(Intent i,int requestCode) {

		startActivityForResult(i, requestCode);
		overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_left);
	}

	@Override
	public void onToolbarActionButtonPressed() {
		onBackPressed();
	}

	@Override
	public void onSignUpToZushi() {
		// On completion, CloudLoginSuccessfulEvent is posted on the app bus for subscribers such
		// as the controller.
		super.performLogin(new AppRemoteOperationListener() {
			@Override
			public void onOperationCompleted() {
				appEventBus.post(new CloudLoginSuccessfulEvent(true));
			}
		});
	}

	@Override
	public void onRemoveFragment(String tag) {
		// Removes the fragment directly and leaves its back stack entry in place.
		supportFragmentManager.beginTransaction().remove(supportFragmentManager.findFragmentByTag(tag)).commit();
	}


	@Override
	public void onLogout() {
		int description = R.string.cloud_logout_dialog_description;

		// OK logs a "Started" logout event and then asks the controller to log out. Cancel only
		// logs "Canceled" and lets the dialog close.
		CustomDialog dialog = new CustomDialog.Builder(this)
				.setPositiveButtonClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						firebaseAnalyticsUtils.makeLogOutAnalyticsEvent("InkspaceSettings", "Started");
						settingsController.performLogout();
					}
				})
				.setNegativeButtonClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						firebaseAnalyticsUtils.makeLogOutAnalyticsEvent("InkspaceSettings", "Canceled");

					}
				})
				.setTitleText(R.string.settings_item_log_out_header)
				.setDescriptionText(description)
				.setPositiveButtonText(R.string.custom_dialog_button_ok)
				.setNegativeButtonText(R.string.custom_dialog_button_cancel)
				.build();

		dialog.show();
	}


	@Override
	public void onFinishActivity() {
		finish();
	}

	@Override
	public void onManageAccount() {
		String urlAsString = getResources().getString(R.string.settings_manage_account);
		Uri uri = Uri.parse(urlAsString);
		followLink(uri);
	}

	@Override
	public void onBackPressed() {
		// With two or more entries, one is popped. For example, Main → About returns to Main. If
		// the live mode fragment exists, EXIT is posted and its subscription dropped first. With
		// one or zero entries, the last screen is popped and the activity finishes, so the first
		// screen never stands alone behind an empty stack.
		if (supportFragmentManager.getBackStackEntryCount() > 1) {

			Fragment fragment =supportFragmentManager.findFragmentByTag(FragmentEnterLiveMode.TAG);
			if (fragment != null) {
				sparkEventBus.post(LiveModeStatusEvent.EXIT);
				unregisterEventBusListener(fragment, EventBusProvider.getAppEventBus());
			}
			supportFragmentManager.popBackStack();
		} else {
			supportFragmentManager.popBackStack();
			this.finish();
		}
	}

	/**
	 * A logged-in user gets the inkspace screen with no animation but on the back stack. Otherwise
	 * a login starts and no fragment is shown from here; success is only announced on the app bus.
	 */
	private void checkAccount() {
		if (super.isUserLoggedIn()) {
			showFragment(FragmentSettingsInkspace.class, "fragment_SettingsInkspace", null, null);
		} else {
			performLogin(new AppRemoteOperationListener() {
				@Override
				public void onOperationCompleted() {
					appEventBus.post(new CloudLoginSuccessfulEvent(true));
				}
			});
		}
	}




	@Subscribe
	public void onEvent(SparkStopServiceActionEvent event) {
		onBackPressed();
	}
}
