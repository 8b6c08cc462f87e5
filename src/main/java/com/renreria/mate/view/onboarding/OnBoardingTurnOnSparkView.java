/*
 * Onboarding step view built on CustomDuplicateView that applies the turn-on preset from
 * PreloadAttributes after inflation, overriding its top padding with the shared fraction. Its
 * button and text action are tagged before the listener is handed to the superclass.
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

public class OnBoardingTurnOnSparkView extends CustomDuplicateView {
    public OnBoardingTurnOnSparkView(Context context) {
        super(context);
    }

    public OnBoardingTurnOnSparkView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OnBoardingTurnOnSparkView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public OnBoardingTurnOnSparkView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Attributes are applied after the superclass has finished inflation.
        setViewAttributes();
    }

    @Override
    public void delegateClickHandling(View.OnClickListener listener) {
        // Both tags are in place before the superclass call that wires the listener.
        setButtonActionTag("ob_button_next_discovery_enabled");
        setTxtActionTag("ob_button_start_over");
        super.delegateClickHandling(listener);
    }

    @Override
    public void setViewAttributes() {
        Resources res = getContext().getResources();
        CustomDuplicateViewAttributes attributes = PreloadAttributes.getTurnOnSparkAttributes(res);
        // Both bases are 1, so getFraction returns the plain fraction, 0.1 for 10%, replacing the
        // preset's top padding.
        attributes.setTopPadding(res.getFraction(R.fraction.on_boarding_margin_from_top_percentage, 1, 1));
        setCustomDuplicateViewAttributes(attributes);
    }
}
