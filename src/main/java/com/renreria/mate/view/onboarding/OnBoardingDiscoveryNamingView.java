/*
 * Onboarding variant of DiscoveryNamingView. It applies the naming preset from PreloadAttributes
 * with the shared top-padding fraction once inflated, and it tags its action button and text
 * before click handling is delegated.
 */
package com.renreria.mate.view.onboarding;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import com.renreria.mate.R;
import com.renreria.mate.util.DiscoveryNamingAttributes;
import com.renreria.mate.util.PreloadAttributes;
import com.renreria.mate.view.DiscoveryNamingView;

public class OnBoardingDiscoveryNamingView extends DiscoveryNamingView {
    public OnBoardingDiscoveryNamingView(Context context) {
        super(context);
    }

    public OnBoardingDiscoveryNamingView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OnBoardingDiscoveryNamingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public OnBoardingDiscoveryNamingView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The attributes depend on the inflated layout, so they are set after the superclass's
        // onFinishInflate.
        setViewAttributes();
    }

    @Override
    public void setViewAttributes() {
        Resources res = getContext().getResources();
        DiscoveryNamingAttributes attributes = PreloadAttributes.getDiscoveryNamingAttributes(res);
        // getFraction(id, 1, 1) yields the fraction itself, such as 0.1 for 10%, replacing the
        // preset's own top padding.
        attributes.setTopPadding(res.getFraction(R.fraction.on_boarding_margin_from_top_percentage, 1, 1));
        setDiscoveryNamingAttributes(attributes);
    }

    @Override
    public void delegateClickHandling(View.OnClickListener listener) {
        // Both tags are assigned before the superclass takes the listener, so they are present
        // when it wires the controls.
        setActionButtonTag("on_boarding_button_next_discovery_naming");
        setTxtActionTag("ob_button_start_over");
        super.delegateClickHandling(listener);
    }
}
