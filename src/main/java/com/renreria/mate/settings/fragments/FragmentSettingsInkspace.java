/*
 * Shows the account and sync settings screen by inflating a view, wiring it to a shared
 * SettingsController and filling in the user name and last sync time. The controller and the view
 * can arrive in either order, so initSettings runs from onCreateView and again from
 * setSettingsController once the view exists. While started, the screen listens for sync status
 * events, and on stop it asks the controller to check sync conditions.
 */
package com.renreria.mate.settings.fragments;

import android.os.Bundle;
import androidx.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renreria.mate.R;
import com.renreria.mate.controller.EventBusProvider;
import com.renreria.mate.settings.SettingsController;
import com.renreria.mate.event.cloud.SyncStatusEvent;
import com.renreria.mate.settings.view.SettingsInkspaceView;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class FragmentSettingsInkspace extends SettingsFragment {

	public static final String TAG = "fragment_SettingsInkspace";
	
	private SettingsInkspaceView settingsInkspaceView;

	/**
	 * Sets no arguments, so the controller has to be supplied afterwards through
	 * setSettingsController.
	 */
	public static FragmentSettingsInkspace newInstance() {
		FragmentSettingsInkspace fragmentSettingsInkspace = new FragmentSettingsInkspace();
		return fragmentSettingsInkspace;
	}

	public void setSettingsController(SettingsController settingsController) {
		super.setSettingsController(settingsController);
		
		// Before onCreateView the view is still null, so initialising here would fail;
		// onCreateView runs the initialisation itself in that case.
		if (settingsInkspaceView != null) {
			initSettings();
		}	
	}

	@Override
	public void onStart() {
		super.onStart();
		// Registered only between onStart and onStop, so events arrive only while the screen is
		// started and attached to its activity.
		EventBusProvider.getAppEventBus().register(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		EventBusProvider.getAppEventBus().unregister(this);
		// The screen can stop before any controller was set.
		if (settingsController != null) {
			settingsController.checkSyncConditions();
		}
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		// attachToRoot is false because the returned view is attached by the fragment framework.
		settingsInkspaceView = (SettingsInkspaceView) inflater.inflate(R.layout.fragment_settings_connect_device, container, false);
		initSettings();
		return settingsInkspaceView;
	}
	
	@Override
	public void initSettings() {
		// Without a controller, a null click listener is handed over and the remaining setup waits
		// until a controller is set.
		settingsInkspaceView.delegateClickHandling(settingsController != null ? settingsController.getClickListener() : null);
		if (settingsController != null) {
			settingsController.setCurrentView(settingsInkspaceView);
			settingsController.initSyncStatus();
			settingsController.toggleCheckButtons(settingsInkspaceView);
			settingsInkspaceView.setOnCheckChangeListener(settingsController);
			settingsInkspaceView.setUsername(settingsController.getUserName());
			settingsInkspaceView.setLastSynced(settingsController.getLastSyncTime());
			settingsController.setSettingsPageHeader(getString(com.renreria.mate.R.string.settings_item_user_settings));
		}	
	}

	/**
	 * Delivered on the main thread. A LOGGED_OUT status leaves this screen through back
	 * navigation; other statuses are ignored.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEventMainThread(SyncStatusEvent event) {
		if (event.syncStatus == SyncStatusEvent.CloudServiceStatus.LOGGED_OUT) {
			getActivity().onBackPressed();
		}
	}
	
}
