/*
 * Shows the terms of use in a WebView, picking a bundled HTML page from the device's default
 * locale, and sets the settings page header through the shared settingsController. updateView runs
 * from onCreateView and again from setSettingsController when a view already exists, so the header
 * is set whichever of the two arrives last.
 */
package com.renreria.mate.fragment.settings;

import android.os.Bundle;
import androidx.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.renreria.mate.R;
import com.renreria.mate.settings.SettingsController;
import com.renreria.mate.settings.fragments.SettingsFragment;

import java.util.Locale;

public class FragmentSettingsTermsOfUse extends SettingsFragment {

	public static final String TAG = "fragment_SettingsTermsOfUse";
	
	private WebView mWebView;

	public static FragmentSettingsTermsOfUse newInstance() {
		FragmentSettingsTermsOfUse fragmentSettingsTermsOfUse = new FragmentSettingsTermsOfUse();
		return fragmentSettingsTermsOfUse;
	}	
	
	public void setSettingsController(SettingsController settingsController) {
		super.setSettingsController(settingsController);
		// getView is null before onCreateView; in that case onCreateView's own updateView call
		// does the work.
		if (this.getView() != null) {
		    this.updateView(this.getView());
		}
	}
	
	@Override
	@Nullable
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_settings_terms_of_use, container, false);
		
	    this.updateView(view);
		return view;
	}	
	
	/**
	 * Called from both onCreateView and setSettingsController. The page header is only set once
	 * settingsController is available.
	 */
	private void updateView(View view) {
		mWebView = (WebView) view.findViewById(R.id.terms_of_use_text);
		
		// Get the language code to determine the correct page to load
		String lang = Locale.getDefault().getLanguage();
		// Simplified/Traditional Chinese check directly
		String simplOrTradiChinese = Locale.getDefault().toString();

		// Default page is english
		String testTOUPage = "terms_of_use_EN.html";
			
		// Language codes are checked first, so a locale whose language matches one of these wins
		// whatever its country; Chinese is matched on the full locale string instead.
		if (lang.equals("de")) {
			testTOUPage = "terms_of_use_DE.html";
		}
		else if (lang.equals("es")) {
			testTOUPage = "terms_of_use_ES.html";
		}
		else if (lang.equals("fr")) {
			testTOUPage = "terms_of_use_FR.html";
		}
		else if (lang.equals("it")) {
			testTOUPage = "terms_of_use_IT.html";
		}
		else if (lang.equals("ja")) {
			testTOUPage = "terms_of_use_JA.html";
		}
		else if (lang.equals("ko")) {
			testTOUPage = "terms_of_use_KO.html";
		}
		else if (lang.equals("nl")) {
			testTOUPage = "terms_of_use_NL.html";
		}
		else if (lang.equals("pl")) {
			testTOUPage = "terms_of_use_PL.html";
		}
		else if (lang.equals("pt")) {
			testTOUPage = "terms_of_use_PT.html";
		}
		else if (lang.equals("ru")) {
			testTOUPage = "terms_of_use_RU.html";
		}
		else if (simplOrTradiChinese.equals("zh_CN")) {
			testTOUPage = "terms_of_use_ZH_HANS.html";
		}
		else if (simplOrTradiChinese.equals("zh_TW")) {
			testTOUPage = "terms_of_use_ZH_HANT.html";
		}
		
			
		mWebView.loadUrl("file:///android_asset/"+testTOUPage);

		if (settingsController != null) {
			settingsController.setSettingsPageHeader(getString(R.string.terms_of_use_header));
		}
	}

}
