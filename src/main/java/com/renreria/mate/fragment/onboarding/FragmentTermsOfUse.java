/*
 * Shows the terms of use in a WebView, choosing a bundled HTML asset by device locale. It also
 * passes the onboarding controller to the surrounding TermsOfUseView for clicks, and passes it
 * again whenever the controller is replaced.
 */
package com.renreria.mate.fragment.onboarding;

import android.os.Bundle;
import androidx.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.renreria.mate.R;
import com.renreria.mate.controller.OnBoardingController;
import com.renreria.mate.view.TermsOfUseView;

import java.util.Locale;

public class FragmentTermsOfUse extends OnBoardingFragment {

	public static final String TAG = "fragment_TermsOfUse";
	private TermsOfUseView termsOfUseView;
	
	public static FragmentTermsOfUse newInstance() {
		return new FragmentTermsOfUse();
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		termsOfUseView = (TermsOfUseView) inflater.inflate(R.layout.fragment_terms_of_use, container, false);
		WebView mWebView = (WebView) termsOfUseView.findViewById(R.id.terms_of_use_text);
		
		String lang = Locale.getDefault().getLanguage();			// Simplified and Traditional Chinese have the same lang.
		// Chinese is told apart by the full locale string, so only exact zh_CN and zh_TW match.
		// For example, zh_HK gives language zh, which no language branch matches, and it has no
		// exact match either, so it falls back to English.
		String simplifiedOrTraditionalChinese = Locale.getDefault().toString();
		// English is the fallback for any language not listed below, for example sv.
		String filename = "terms_of_use_EN.html";
		if (lang.equals("de"))
			filename = "terms_of_use_DE.html";
		else if (lang.equals("es"))
			filename = "terms_of_use_ES.html";
		else if (lang.equals("fr"))
			filename = "terms_of_use_FR.html";
		else if (lang.equals("it"))
			filename = "terms_of_use_IT.html";
		else if (lang.equals("ja"))
			filename = "terms_of_use_JA.html";
		else if (lang.equals("ko"))
			filename = "terms_of_use_KO.html";
		else if (lang.equals("nl"))
			filename = "terms_of_use_NL.html";
		else if (lang.equals("pl"))
			filename = "terms_of_use_PL.html";
		else if (lang.equals("pt"))
			filename = "terms_of_use_PT.html";
		else if (lang.equals("ru"))
			filename = "terms_of_use_RU.html";
		else if (simplifiedOrTraditionalChinese.equals("zh_CN"))
			filename = "terms_of_use_ZH_HANS.html";
		else if (simplifiedOrTraditionalChinese.equals("zh_TW"))
			filename = "terms_of_use_ZH_HANT.html";
		
		// The file name is appended to the asset path, so each name chosen above must exist in the
		// app's assets folder.
		mWebView.loadUrl("file:///android_asset/" + filename);
		termsOfUseView.delegateClickHandling(onBoardingController);
		return termsOfUseView;
	}

	@Override
	public void setOnBoardingController(OnBoardingController onBoardingController) {
		super.setOnBoardingController(onBoardingController);
		// Before onCreateView there is no view to bind, and onCreateView does the binding itself.
		if (termsOfUseView != null) {
			termsOfUseView.delegateClickHandling(onBoardingController);
		}
	}
}
