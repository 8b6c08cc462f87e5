/*
 * Onboarding step view built on CustomDuplicateView, with three tagged controls: button, text and
 * image. After inflation it takes the connect-device preset from PreloadAttributes, swaps in the
 * shared top-padding fraction and pushes the result to the superclass.
 */
package com.renreria.mate.view.onboarding;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import com.renreria.mate.R;
import com.renreria.mate.util.CustomDuplicateViewAttributes;
import com.renreria.mate.util.PreloadAttributes;
import com.renreria.mate.view.CustomDuplicateView;

public class OnBoardingConnectDeviceView extends CustomDuplicateView {
    public OnBoardingConnectDeviceView(Context context) {
        super(context);
    }

    public OnBoardingConnectDeviceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OnBoardingConnectDeviceView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public OnBoardingConnectDeviceView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Attributes are applied only after the superclass has completed its own inflation
        // handling.
        setViewAttributes();
    }

    @Override
    public void delegateClickHandling(View.OnClickListener listener) {
        // All three tags are set before the superclass receives the listener, so every control
        // carries its tag when the wiring runs.
        setButtonActionTag("on_boarding_button_use_offline");
        setTxtActionTag("on_boarding_button_login");
        setImageActionTag("ob_image_easter_egg");
        super.delegateClickHandling(listener);
    }

    @Override
    public void setViewAttributes() {
        Resources res = getContext().getResources();
        CustomDuplicateViewAttributes connectDevice = PreloadAttributes.getConnectDevice(res);
        // Bases of 1 make getFraction return the plain fraction, for example 0.1 for 10%. The same
        // resource is used by every onboarding step view.
        connectDevice.setTopPadding(res.getFraction(R.fraction.on_boarding_margin_from_top_percentage, 1, 1));
        setCustomDuplicateViewAttributes(connectDevice);
    }
}
