/*
 * Onboarding sign-up step built on CustomDuplicateView. After inflation it applies the sign-up
 * preset with the shared top-padding fraction. When the cloud client reports an active user, it
 * also swaps the action text for the go-to-library label. The button and text action are tagged
 * before the listener is handed to the superclass.
 */
package com.renreria.mate.view.onboarding;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import com.renreria.cloud.RenreriaCloudClient;
import com.renreria.mate.R;
import com.renreria.mate.util.CustomDuplicateViewAttributes;
import com.renreria.mate.util.PreloadAttributes;
import com.renreria.mate.view.CustomDuplicateView;

public class OnBoardingSignUpView extends CustomDuplicateView {
    public OnBoardingSignUpView(Context context) {
        super(context);
    }

    public OnBoardingSignUpView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OnBoardingSignUpView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public OnBoardingSignUpView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The attributes are computed here, after the superclass's inflation handling, so the
        // active-user check runs at inflation time.
        setViewAttributes();
    }

    @Override
    public void delegateClickHandling(View.OnClickListener listener) {
        setButtonActionTag("on_boarding_button_login");
        // This text tag is set regardless of the active-user check in setViewAttributes, so the
        // label may change while the tag stays the same.
        setTxtActionTag("ob_button_go_to_last_step");
        super.delegateClickHandling(listener);
    }

    @Override
    public void setViewAttributes() {
        Resources res = getContext().getResources();
        CustomDuplicateViewAttributes attributes = PreloadAttributes.getOnBoardingSignUpScreenAttributes(res);
        // getFraction with bases 1 and 1 gives the raw fraction, for example 0.1 for 10%.
        attributes.setTopPadding(res.getFraction(R.fraction.on_boarding_margin_from_top_percentage, 1, 1));
        // With a signed-in user, the text action reads as the go-to-library label instead of the
        // preset text.
        if(RenreriaCloudClient.getInstance(getContext()).getUserManager().hasActiveUser()){
            attributes.setActionText(getContext().getString(R.string.last_step_button_go_to_library));
        }
        setCustomDuplicateViewAttributes(attributes);
    }
}
