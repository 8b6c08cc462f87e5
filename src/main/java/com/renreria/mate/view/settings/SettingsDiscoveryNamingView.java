/*
 * The device-naming step of the settings flow, built on the naming view. On inflation, it applies
 * the preloaded naming attributes with the settings top padding and with the action text hidden.
 * It tags the action button before the parent attaches the shared click listener.
 */
package com.renreria.mate.view.settings;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.util.AttributeSet;

import com.renreria.mate.R;
import com.renreria.mate.util.DiscoveryNamingAttributes;
import com.renreria.mate.util.PreloadAttributes;
import com.renreria.mate.view.DiscoveryNamingView;

public class SettingsDiscoveryNamingView extends DiscoveryNamingView {

    public SettingsDiscoveryNamingView(Context context) {
        super(context);
    }

    public SettingsDiscoveryNamingView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SettingsDiscoveryNamingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public SettingsDiscoveryNamingView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        setViewAttributes();
    }

    @Override
    public void setViewAttributes() {
        Resources res = getContext().getResources();
        DiscoveryNamingAttributes discoveryNamingAttributes = PreloadAttributes.getDiscoveryNamingAttributes(res);
        // With a base and parent base of 1, getFraction returns the raw fraction. For example, 10%
        // gives 0.1.
        discoveryNamingAttributes.setTopPadding(res.getFraction(R.fraction.settings_margin_from_top_percentage,1,1));
        // The flag goes into the attribute object before setDiscoveryNamingAttributes applies it.
        discoveryNamingAttributes.setActionTxtNotVisible(true);
        setDiscoveryNamingAttributes(discoveryNamingAttributes);
    }

    @Override
    public void delegateClickHandling(OnClickListener clickHandler) {
        // The tag is set before the parent binds the listener, so the shared handler can recognise
        // this button by it.
        setActionButtonTag("settings_name_your_spark_next");
        super.delegateClickHandling(clickHandler);
    }

}
