/*
 * One fragment serves two screens, chosen by a SettingsCommonView.Type passed in the arguments
 * under ARGS_KEY_TYPE. onCreateView reads that type. initSettings then applies it to the view,
 * binds the controller's click listener and sets the page header for the type.
 * setSettingsController reruns initSettings when the view already exists.
 */
package com.renreria.mate.fragment.settings;

import android.os.Bundle;
import androidx.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renreria.mate.R;
import com.renreria.mate.settings.SettingsController;
import com.renreria.mate.settings.fragments.SettingsFragment;
import com.renreria.mate.settings.view.SettingsCommonView;

/**
 * Common handler for the Accessories and Other Apps settings screens.
 */
public class FragmentSettingsCommon extends SettingsFragment {

	public final static String TAG_ACCESSORIES = "fragment_SettingsAccessories";
	public final static String TAG_OTHER_APPS = "fragment_SettingsOtherApps";

	public static final String ARGS_KEY_TYPE = "viewType";

	private SettingsCommonView settingsCommonView;
	private SettingsCommonView.Type type;

	public static FragmentSettingsCommon newInstance() {
		FragmentSettingsCommon fragmentSettingsCommon = new FragmentSettingsCommon();
		return fragmentSettingsCommon;
	}

	public void setSettingsController(SettingsController settingsController) {
		super.setSettingsController(settingsController);
		
		if (settingsCommonView != null) {
			initSettings();
		}	
	}
	
	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		settingsCommonView = (SettingsCommonView) inflater.inflate(R.layout.fragment_settings_common, container, false);
		// getArguments must hold a Type under ARGS_KEY_TYPE. Without arguments this line throws,
		// and it has to run before initSettings, which needs the type.
		type = (SettingsCommonView.Type) getArguments().getSerializable(ARGS_KEY_TYPE);
		initSettings();
		return settingsCommonView;
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void initSettings() {
		settingsCommonView.setType(type);
		settingsCommonView.delegateClickHandling(settingsController != null ? settingsController.getClickListener() : null);
		if (settingsController != null) {
			// Switching on a null type throws a NullPointerException, so the argument is required
			// whenever a controller is present. For example, type OTHER_APPS sets the header to
			// the other-apps item text.
			switch (type) {
				case ACCESSORIES:
					settingsController.setSettingsPageHeader(getString(R.string.settings_header_accessories));
					break;
				case OTHER_APPS:
					settingsController.setSettingsPageHeader(getString(R.string.settings_item_other_apps));
					break;
				default:
					break;
			}
		}
	}
}
