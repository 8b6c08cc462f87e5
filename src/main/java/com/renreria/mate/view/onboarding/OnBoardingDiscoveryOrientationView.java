/*
 * Onboarding variant of DiscoveryOrientationView. After inflation it applies the orientation
 * preset from PreloadAttributes with the shared top-padding fraction. Its action button and action
 * text are tagged before the listener is passed up.
 */
package com.renreria.mate.view.onboarding;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import com.renreria.mate.R;
import com.renreria.mate.util.DiscoveryOrientationViewAttributes;
import com.renreria.mate.util.PreloadAttributes;
import com.renreria.mate.view.DiscoveryOrientationView;

public class OnBoardingDiscoveryOrientationView extends DiscoveryOrientationView {
    public OnBoardingDiscoveryOrientationView(Context context) {
        super(context);
    }

    public OnBoardingDiscoveryOrientationView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OnBoardingDiscoveryOrientationView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public OnBoardingDiscoveryOrientationView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The superclass handles inflation first, and this step's attributes are applied
        // afterwards.
        setViewAttributes();
    }

    @Override
    public void setViewAttributes() {
        Resources res = getContext().getResources();
        DiscoveryOrientationViewAttributes attributes = PreloadAttributes.getDiscoveryOrientationAttributes(res);
        // With both bases at 1, getFraction returns the plain fraction, so 10% becomes 0.1. This
        // value replaces the preset's top padding.
        attributes.setTopPadding(res.getFraction(R.fraction.on_boarding_margin_from_top_percentage, 1, 1));
        setDiscoveryOrientationViewAttributes(attributes);
    }

    @Override
    public void delegateClickHandling(View.OnClickListener listener) {
        // This parent class names its text setter setActionTextTag. Both tags are set before the
        // superclass call that wires the listener.
        setActionButtonTag("on_boarding_button_next_discovery_orientation");
        setActionTextTag("ob_button_start_over");
        super.delegateClickHandling(listener);
    }
}
