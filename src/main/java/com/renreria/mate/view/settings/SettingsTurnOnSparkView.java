/*
 * Configures the inherited layout of the turn-on step from preloaded attributes. It adds a top
 * padding read from a fraction resource and hides the action text. It then tags the action button
 * before handing click wiring to the base class.
 */
package com.renreria.mate.view.settings;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.View;

import com.renreria.mate.R;
import com.renreria.mate.util.CustomDuplicateViewAttributes;
import com.renreria.mate.util.PreloadAttributes;
import com.renreria.mate.view.CustomDuplicateView;

public class SettingsTurnOnSparkView extends CustomDuplicateView {


    public SettingsTurnOnSparkView(Context context) {
        super(context);
    }

    public SettingsTurnOnSparkView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SettingsTurnOnSparkView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(21)
    public SettingsTurnOnSparkView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Attributes are applied only after inflation, so the base class's child views already
        // exist when they are styled.
        setViewAttributes();
    }

    @Override
    public void delegateClickHandling(View.OnClickListener clickHandler) {
        // The tag lets the shared click handler recognise this step's next action.
        setButtonActionTag("settings_turn_on_spark_next");
        super.delegateClickHandling(clickHandler);
    }

    @Override
    public void setViewAttributes() {
        Resources resources = getContext().getResources();

        CustomDuplicateViewAttributes attributes = PreloadAttributes.getTurnOnSparkAttributes(resources);

        // With base and pbase both 1, getFraction returns the raw fraction. For example, a
        // resource of 5% or 5%p yields 0.05.
        float titleFloat = resources.getFraction(R.fraction.settings_margin_from_top_percentage, 1, 1);

        float margin = titleFloat;

        attributes.setTopPadding(margin);
        attributes.setActionTxtNotVisible(true);
        setCustomDuplicateViewAttributes(attributes);
    }

}
