/*
 * Shows the settings "About" panel: it adds a block of link rows into the container it inherits
 * from CustomDuplicateView, applies preloaded layout attributes with a top padding, and hands each
 * link to one shared click listener. Each link is tagged with a Consts string so that listener can
 * tell the links apart. The privacy link is hidden when the device language is not in the EULA
 * language list, and the licenses link is hidden unless the build-variant check in Utils is true.
 * onFinishInflate must run before delegateClickHandling, because the link views exist only after
 * the inflate.
 */
package com.renreria.mate.settings.view;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renreria.mate.settings.R;
import com.renreria.mate.util.Consts;
import com.renreria.mate.util.CustomDuplicateViewAttributes;
import com.renreria.mate.util.PreloadAttributes;
import com.renreria.mate.util.Utils;
import com.renreria.mate.view.CustomDuplicateView;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class SettingsAboutView extends CustomDuplicateView {

    public SettingsAboutView(final Context context) {
        super(context);
    }

    public SettingsAboutView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public SettingsAboutView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        LayoutInflater inflater = LayoutInflater.from(getContext());
        ViewGroup container = (ViewGroup) findViewById(R.id.custom_duplicate_view);
        ViewGroup subContainer = (ViewGroup) container.findViewById(R.id.custom_duplicate_view_sub_container);
        // Inflates the links into the sub container when the layout has one, and otherwise into
        // the container itself; attachToRoot is true, so the rows become children right away.
        inflater.inflate(R.layout.settings_about_links, subContainer != null ? subContainer : container, true);

        setSettingsAboutAttributes();
    }

    public void setSettingsAboutAttributes() {
        Resources resources = getContext().getResources();
        CustomDuplicateViewAttributes attributes = PreloadAttributes.getSettingsAboutAttributes(getContext());
        // Both the base and the parent base are 1, so the raw fraction comes back unscaled,
        // whether the resource is written as "%" or "%p"; for example, a 10% resource yields 0.1.
        attributes.setTopPadding(resources.getFraction(R.fraction.settings_margin_from_top_percentage, 1, 1));
        setCustomDuplicateViewAttributes(attributes);
    }

    @Override
    public void delegateClickHandling(View.OnClickListener clickListener) {
        View txtPrivacyPolicy = findViewById(R.id.settings_about_txt_link_privacy);
        View horizontalDivider = findViewById(R.id.settings_about_horizontal_divider);

        Locale locale = getResources().getConfiguration().locale;
        final String[] langCodes = getResources().getStringArray(R.array.eula_language_codes);
        List<String> supportedLanguagesForEule =  Arrays.asList(langCodes);

        // Compares only the language part of the locale: for German in Austria this is "de". The
        // resource array must therefore hold bare language codes, not full locale tags.
        if(!supportedLanguagesForEule.contains(locale.getLanguage())){
            horizontalDivider.setVisibility(GONE);
            txtPrivacyPolicy.setVisibility(View.GONE);
        }

        // The tag is what the shared listener reads to know which link was tapped.
        txtPrivacyPolicy.setTag(Consts.SETTINGS_ABOUT_TXT_LINK_PRIVACY);
        txtPrivacyPolicy.setOnClickListener(clickListener);

        View txtTermsAndConditions = findViewById(R.id.settings_about_txt_link_terms);
        txtTermsAndConditions.setTag(Consts.SETTINGS_ABOUT_TXT_LINK_TERMS);
        txtTermsAndConditions.setOnClickListener(clickListener);

        View txtLicenses = findViewById(R.id.settings_about_txt_link_ga);
        View divider = findViewById(R.id.settings_about_horizontal_divider2);

        if(Utils.isMontblancVariant()) {
            txtLicenses.setTag(Consts.SETTINGS_ABOUT_TXT_LINK_GA);
            txtLicenses.setOnClickListener(clickListener);
        } else {
            txtLicenses.setVisibility(View.GONE);
            // Only this second divider is checked for null, so the layout may leave it out.
            if(divider != null) {
                divider.setVisibility(GONE);
            }
        }

        View txtFeedback = findViewById(R.id.settings_about_txt_link_feedback);
        txtFeedback.setTag(Consts.SETTINGS_ABOUT_TXT_LINK_FEEDBACK);
        txtFeedback.setOnClickListener(clickListener);

        View txtThirdPartyLicenses = findViewById(R.id.settings_about_txt_third_party_license);
        txtThirdPartyLicenses.setTag(Consts.SETTINGS_ABOUT_TXT_THIRD_PARTY_LICENSES);
        txtThirdPartyLicenses.setOnClickListener(clickListener);

        // The links above take the listener even when it is null, which clears their handlers. The
        // parent class's own handling runs only for a non-null listener.
        if (clickListener != null) {
            super.delegateClickHandling(clickListener);
        }
    }

}
