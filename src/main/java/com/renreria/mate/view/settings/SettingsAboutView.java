/*
 * The About card in settings. After inflation, it inflates the about-links layout into the
 * duplicate view's sub-container, or into the main container if there is none. It then applies the
 * preloaded about attributes with the shared top padding. delegateClickHandling tags the three
 * links and binds the shared listener, and on phones it restacks the first line vertically.
 * Inflation must have finished first, since the links are looked up by id.
 */
package com.renreria.mate.view.settings;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renreria.mate.R;
import com.renreria.mate.util.CustomDuplicateViewAttributes;
import com.renreria.mate.util.PreloadAttributes;
import com.renreria.mate.view.CustomDuplicateView;

public class SettingsAboutView extends CustomDuplicateView {

    public SettingsAboutView(Context context) {
        super(context);
    }

    public SettingsAboutView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SettingsAboutView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public SettingsAboutView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        LayoutInflater layoutInflater = LayoutInflater.from(getContext());
        ViewGroup container = (ViewGroup) findViewById(R.id.custom_duplicate_view);
        // Falling back to the outer container means layouts without a sub-container still receive
        // the links.
        ViewGroup subContainer = (ViewGroup) container.findViewById(R.id.custom_duplicate_view_sub_container);
        if (subContainer == null) {
            subContainer = container;
        }
        // Passing true attaches the inflated links directly to subContainer.
        layoutInflater.inflate(R.layout.settings_about_links, subContainer, true);
        // This runs after the links are added. Unlike the sibling settings views, its attributes
        // are looked up from a Context rather than from Resources.
        setSettingsAboutAttributes();
    }

    public void setSettingsAboutAttributes() {
        Resources res = getContext().getResources();
        CustomDuplicateViewAttributes customAttributes = PreloadAttributes.getSettingsAboutAttributes(getContext());
        // With a base and parent base of 1, getFraction returns the raw fraction. For example, 5%
        // gives 0.05.
        customAttributes.setTopPadding(res.getFraction(R.fraction.settings_margin_from_top_percentage,1,1));
        setCustomDuplicateViewAttributes(customAttributes);
    }

    @Override
    public void delegateClickHandling(OnClickListener clickHandler) {
        LinearLayout aboutFirstLine = (LinearLayout) findViewById(R.id.about_first_line);

        View item = findViewById(R.id.settings_about_txt_terms_of_use);
        item.setTag("settings_about_txt_terms_of_use");
        item.setOnClickListener(clickHandler);

        // The view with the analytics id carries the privacy-policy tag. The handler matches on
        // tags, not on view ids.
        item = findViewById(R.id.settings_about_txt_google_analytics);
        item.setTag("settings_about_txt_privacy_policy");
        item.setOnClickListener(clickHandler);

        item = findViewById(R.id.settings_about_txt_feedback);
        item.setTag("settings_about_txt_feedback");
        item.setOnClickListener(clickHandler);

        // Both tablet flags being false marks a phone-sized screen.
        if (!getContext().getResources().getBoolean(R.bool.isTablet) && !getContext().getResources().getBoolean(R.bool.isTabletAboveEightInches)) {
            // On phones, stack the links vertically without a divider and space them with padding.
            aboutFirstLine.setDividerDrawable(null);

            aboutFirstLine.setOrientation(LinearLayout.VERTICAL);
            aboutFirstLine.setGravity(Gravity.CENTER_HORIZONTAL);

            // At this point item refers to the feedback link, so only that link gets the top
            // padding and centered text. The cast requires that view to be a TextView.
            item.setPadding(0, getContext().getResources().getDimensionPixelSize(R.dimen.settings_about_links_margin_top), 0, 0);
            ((TextView) item).setGravity(Gravity.CENTER_HORIZONTAL);
        }
        // The parent's wiring runs after the links have their own listeners.
        super.delegateClickHandling(clickHandler);
    }

}
