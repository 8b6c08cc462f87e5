/*
 * Onboarding step view built on CustomDuplicateView for the pairing stage. It loads the pairing
 * preset from PreloadAttributes after inflation and overrides its top padding with the shared
 * fraction. Only the text action gets a tag before click handling is delegated.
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

public class OnBoardingDiscoveryPairingView extends CustomDuplicateView {
    public OnBoardingDiscoveryPairingView(Context context) {
        super(context);
    }

    public OnBoardingDiscoveryPairingView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OnBoardingDiscoveryPairingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public OnBoardingDiscoveryPairingView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Applying the attributes waits until the superclass has finished inflation.
        setViewAttributes();
    }

    @Override
    public void delegateClickHandling(View.OnClickListener listener) {
        // The button is left untagged here; the text tag is set before the superclass wires the
        // listener.
        setTxtActionTag("ob_button_start_over");
        super.delegateClickHandling(listener);
    }

    @Override
    public void setViewAttributes() {
        Resources res = getContext().getResources();
        CustomDuplicateViewAttributes attributes = PreloadAttributes.getDiscoveryPairingAttributes(res);
        // getFraction with bases 1 and 1 returns the raw fraction, for example 0.1 for 10%. It
        // replaces the preset's top padding.
        attributes.setTopPadding(res.getFraction(R.fraction.on_boarding_margin_from_top_percentage, 1, 1));
        setCustomDuplicateViewAttributes(attributes);
    }
}
