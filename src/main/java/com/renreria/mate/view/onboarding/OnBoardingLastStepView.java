/*
 * Final onboarding step view built on CustomDuplicateView. After inflation it applies the
 * last-step preset from PreloadAttributes with the shared top-padding fraction. Only its action
 * button is tagged before the listener is passed to the superclass.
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

public class OnBoardingLastStepView extends CustomDuplicateView {
    public OnBoardingLastStepView(Context context) {
        super(context);
    }

    public OnBoardingLastStepView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OnBoardingLastStepView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public OnBoardingLastStepView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Attributes are set once the superclass has finished its inflation work.
        setViewAttributes();
    }

    @Override
    public void delegateClickHandling(View.OnClickListener listener) {
        // Only the button is tagged, and the tag is set before the superclass attaches the
        // listener.
        setButtonActionTag("ob_button_go_to_library");
        super.delegateClickHandling(listener);
    }

    @Override
    public void setViewAttributes() {
        Resources res = getContext().getResources();
        CustomDuplicateViewAttributes attributes = PreloadAttributes.getLastStepAttributes(res);
        // Passing 1 for both bases makes getFraction return the fraction as-is, such as 0.1 for
        // 10%, overriding the preset's padding.
        attributes.setTopPadding(res.getFraction(R.fraction.on_boarding_margin_from_top_percentage, 1, 1));
        setCustomDuplicateViewAttributes(attributes);
    }
}
