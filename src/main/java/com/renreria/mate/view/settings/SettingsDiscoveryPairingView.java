/*
 * The pairing step of the settings flow, built on the duplicate view. On inflation, it applies the
 * preloaded pairing attributes with the settings top padding and with the action text hidden. Its
 * button is tagged before the parent binds the shared click listener.
 */
package com.renreria.mate.view.settings;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.util.AttributeSet;

import com.renreria.mate.R;
import com.renreria.mate.util.CustomDuplicateViewAttributes;
import com.renreria.mate.util.PreloadAttributes;
import com.renreria.mate.view.CustomDuplicateView;

public class SettingsDiscoveryPairingView extends CustomDuplicateView {

    public SettingsDiscoveryPairingView(Context context) {
        super(context);
    }

    public SettingsDiscoveryPairingView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SettingsDiscoveryPairingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public SettingsDiscoveryPairingView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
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
        CustomDuplicateViewAttributes customAttributes = PreloadAttributes.getDiscoveryPairingAttributes(res);
        // With a base and parent base of 1, getFraction returns the raw fraction. For example, 10%
        // gives 0.1.
        customAttributes.setTopPadding(res.getFraction(R.fraction.settings_margin_from_top_percentage,1,1));
        // The flag goes into the attribute object before setCustomDuplicateViewAttributes applies
        // it.
        customAttributes.setActionTxtNotVisible(true);
        setCustomDuplicateViewAttributes(customAttributes);
    }

    @Override
    public void delegateClickHandling(OnClickListener clickHandler) {
        // The tag is set before the parent binds the listener, so the handler can tell this next
        // button apart from the other steps' buttons.
        setButtonActionTag("settings_pair_new_spark_next");
        super.delegateClickHandling(clickHandler);
    }

}
