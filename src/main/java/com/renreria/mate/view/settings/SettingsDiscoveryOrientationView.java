/*
 * The orientation step of the settings flow, built on the discovery orientation view. On
 * inflation, it applies the preloaded orientation attributes, then replaces the button label with
 * the settings finish text, adds the shared top padding and hides the action text. It tags the
 * action button before the parent attaches the shared click listener.
 */
package com.renreria.mate.view.settings;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.util.AttributeSet;

import com.renreria.mate.R;
import com.renreria.mate.util.DiscoveryOrientationViewAttributes;
import com.renreria.mate.util.PreloadAttributes;
import com.renreria.mate.view.DiscoveryOrientationView;

public class SettingsDiscoveryOrientationView extends DiscoveryOrientationView {

    public SettingsDiscoveryOrientationView(Context context) {
        super(context);
    }

    public SettingsDiscoveryOrientationView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SettingsDiscoveryOrientationView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        setViewAttributes();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public SettingsDiscoveryOrientationView(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
    }

    @Override
    public void setViewAttributes() {
        Resources res = getContext().getResources();
        DiscoveryOrientationViewAttributes discoveryOrientationViewAttributes = PreloadAttributes.getDiscoveryOrientationAttributes(res);
        // This overrides the preset label, so the button in this settings copy reads as the
        // finishing step.
        discoveryOrientationViewAttributes.setButtonText(res.getString(R.string.settings_last_step_button_finish));
        // With a base and parent base of 1, getFraction returns the raw fraction. For example, 10%
        // gives 0.1.
        discoveryOrientationViewAttributes.setTopPadding(res.getFraction(R.fraction.settings_margin_from_top_percentage,1,1));
        discoveryOrientationViewAttributes.setActionTxtNotVisible(true);
        setDiscoveryOrientationViewAttributes(discoveryOrientationViewAttributes);
    }

    @Override
    public void delegateClickHandling(OnClickListener clickHandler) {
        // The tag is set before the parent binds the listener, so the shared handler can recognise
        // the finish button by it.
        setActionButtonTag("settings_adjust_spark_position_finish");
        super.delegateClickHandling(clickHandler);
    }

}
