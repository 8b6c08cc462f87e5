/*
 * Configures the onboarding welcome screen on top of CustomDuplicateView. After inflation it loads
 * preset attributes, sets the top padding from a fraction resource and, when the cloud service
 * reports an active account, swaps in go-to-library action text. delegateClickHandling tags the
 * button and text actions, choosing the text tag by the same account check, then hands the
 * listener to the superclass. Each method queries the account state on its own, so the text and
 * the tag can disagree if the state changes between calls.
 */
package com.renreria.mate.view.onboarding;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import com.renreria.mate.R;
import com.renreria.mate.cloud.CloudServiceProvider;
import com.renreria.mate.util.CustomDuplicateViewAttributes;
import com.renreria.mate.util.PreloadAttributes;
import com.renreria.mate.view.CustomDuplicateView;

public class OnBoardingWelcomeView extends CustomDuplicateView {

    public OnBoardingWelcomeView(Context context) {
        super(context);
    }

    public OnBoardingWelcomeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OnBoardingWelcomeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public OnBoardingWelcomeView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Attributes are applied once, after inflation completes.
        setViewAttributes();
    }

    @Override
    public void delegateClickHandling(View.OnClickListener actionClickListener) {
        // The tags are assigned first, before the listener is passed on.
        setButtonActionTag("ob_setup_spark");

        setTxtActionTag(CloudServiceProvider.getCloudService(getContext()).hasActiveAccount() ? "ob_button_go_to_library" :
                "ob_have_cloud_account");

        super.delegateClickHandling(actionClickListener);
    }

    @Override
    public void setViewAttributes(){
        final Resources resources = getContext().getResources();
        CustomDuplicateViewAttributes onBoardingWelcomeScreenAttrs =
            PreloadAttributes.getOnBoardingWelcomeScreenAttributes(resources);

        // With base and pbase both 1, getFraction returns the bare fraction; for example, 10%
        // yields 0.1.
        onBoardingWelcomeScreenAttrs.setTopPadding(resources.getFraction(R.fraction.on_boarding_margin_from_top_percentage, 1, 1));

        // Without an active account the preset action text is kept.
        if (CloudServiceProvider.getCloudService(getContext()).hasActiveAccount())
            onBoardingWelcomeScreenAttrs.setActionText(getContext().getString(R.string.last_step_button_go_to_library));

        setCustomDuplicateViewAttributes(onBoardingWelcomeScreenAttrs);
    }

}
