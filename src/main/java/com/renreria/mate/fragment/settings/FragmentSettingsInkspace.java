package com.renreria.mate.fragment.settings;

import android.os.Bundle;
import androidx.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renreria.mate.R;
import com.renreria.mate.controller.EventBusProvider;
import com.renreria.mate.controller.SettingsController;
import com.renreria.mate.event.cloud.SyncStatusEvent;
import com.renreria.mate.view.settings.SettingsInkspaceView;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class FragmentSettingsInkspace extends SettingsFragment {

	public static final String TAG = "fragment_SettingsInkspace";
	
	private SettingsInkspaceView settingsInkspaceView;

	public static FragmentSettingsInkspace newInstance() {
		FragmentSettingsInkspace fragmentSettingsInkspace = new FragmentSettingsInkspace();
		return fragmentSettingsInkspace;
	}

	public void setSettingsController(SettingsController settingsController) {
		super.setSettingsController(settingsController);
		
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
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		settingsInkspaceView = (SettingsInkspaceView) inflater.inflate(R.layout.fragment_settings_connect_device, container, false);
		initSettings();
		return settingsInkspaceView;
	}
	
	@Override
	public void initSettings() {
		settingsInkspaceView.delegateClickHandling(settingsController);
		if (settingsController != null) {
			settingsController.setCurrentView(settingsInkspaceView);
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
