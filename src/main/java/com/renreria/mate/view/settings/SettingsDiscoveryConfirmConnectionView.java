/*
 * The confirm-connection step of the settings pairing flow, built on the duplicate view. On
 * inflation, it applies the preloaded confirm-connection attributes with the settings top padding
 * and with the action text hidden. Its button is tagged before the parent binds the shared click
 * listener.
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

public class SettingsDiscoveryConfirmConnectionView extends CustomDuplicateView {

    public SettingsDiscoveryConfirmConnectionView(Context context) {
        super(context);
    }

    public SettingsDiscoveryConfirmConnectionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SettingsDiscoveryConfirmConnectionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public SettingsDiscoveryConfirmConnectionView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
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
        CustomDuplicateViewAttributes customAttributes = PreloadAttributes.getConfirmConnectionAttributes(res);
        // With a base and parent base of 1, getFraction returns the raw fraction. For example, 10%
        // gives 0.1.
        customAttributes.setTopPadding(res.getFraction(R.fraction.settings_margin_from_top_percentage,1,1));
        // The flag is set on the preloaded attribute object before it is applied, so it takes
        // effect in the same call.
        customAttributes.setActionTxtNotVisible(true);
        setCustomDuplicateViewAttributes(customAttributes);
    }

    @Override
    public void delegateClickHandling(OnClickListener clickHandler) {
        // The tag is set before the parent binds the listener, so the handler can identify this
        // step's button by it.
        setButtonActionTag("settings_confirm_connection_next");
        super.delegateClickHandling(clickHandler);
    }

}
