/*
 * Root view of a login or sign-up screen that configures a main button, an alternative-action text
 * and a cancel image from two enum values, and routes their clicks to one listener. After
 * inflation, setAttributes sets the texts, the visibility and the tags. delegateClickHandling then
 * attaches the same listener to all three children, so that listener tells them apart by view or
 * by the tag each carries. Both methods rely on onFinishInflate having found the children.
 */
package com.renreria.mate.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import androidx.annotation.NonNull;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.renreria.mate.R;
import com.renreria.mate.fragment.onboarding.FragmentLogin;

/**
 * Base login view which is a root container for any login screen
 */
public class LoginScreenView extends BaseLinearLayoutView {

    private static final String LOGIN_ACTION = "LOGIN";
    private static final String SIGN_UP_ACTION = "SIGN UP";


    private CustomButton buttonAction;
    private TextView txtActionAlternative;
    private TintableImageView actionCancel;

    private FragmentLogin.TypeOfScreen typeOfScreen;
    private FragmentLogin.AlternativeAction alternativeAction;

    public LoginScreenView(Context context) {
        super(context);
    }

    public LoginScreenView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LoginScreenView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public LoginScreenView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        buttonAction = (CustomButton) findViewById(R.id.login_screen_button);
        txtActionAlternative = (TextView) findViewById(R.id.login_screen_alternative_action);
        actionCancel = (TintableImageView) findViewById(R.id.login_screen_cancel);
    }


    /**
     * Both switches handle only the constants listed in their cases. A constant with no case here
     * leaves the button text, or the alternative view's visibility and text, unchanged.
     */
    public void setAttributes(@NonNull FragmentLogin.TypeOfScreen typeOfScreen, @NonNull FragmentLogin.AlternativeAction alternativeAction) {
        this.typeOfScreen = typeOfScreen;
        this.alternativeAction = alternativeAction;
        switch (this.typeOfScreen) {
            case LOGIN:
                buttonAction.setText(getResources().getString(R.string.cloud_login_button_label_loging));
                break;
            case SIGN_UP:
                buttonAction.setText(getResources().getString(R.string.cloud_login_button_label_sign_up));
                break;
        }
        boolean actionTagFromScreenType = false;
        switch (alternativeAction) {
            case NONE:
                txtActionAlternative.setVisibility(View.GONE);
                break;
            case SKIP:
                txtActionAlternative.setVisibility(View.VISIBLE);
                txtActionAlternative.setText(R.string.not_now_btn_text);
                break;
            case LOGIN_TYPE:
                txtActionAlternative.setVisibility(View.VISIBLE);
                // The alternative label names the opposite screen: a LOGIN screen shows the
                // sign-up label, and any other screen type shows the login label.
                txtActionAlternative.setText(typeOfScreen != FragmentLogin.TypeOfScreen.LOGIN ?
                        R.string.cloud_login_button_label_loging : R.string.cloud_login_button_label_sign_up);
                actionTagFromScreenType = true;
                break;
        }
        // The button's tag is the screen type itself, so the listener can read which action to
        // perform from the clicked view.
        buttonAction.setTag(this.typeOfScreen);

        // The alternative action switches to the opposite screen type
        if (actionTagFromScreenType) {
            // Example: with typeOfScreen LOGIN and LOGIN_TYPE, the text is tagged
            // AlternativeAction.SIGN_UP, while any other screen type gets AlternativeAction.LOGIN.
            // For NONE and SKIP the tag is the passed alternative action unchanged.
            txtActionAlternative.setTag(
                    typeOfScreen == FragmentLogin.TypeOfScreen.LOGIN
                            ? FragmentLogin.AlternativeAction.SIGN_UP
                            : FragmentLogin.AlternativeAction.LOGIN);
        } else {
            txtActionAlternative.setTag(this.alternativeAction);
        }

    }

    @Override
    public void delegateClickHandling(View.OnClickListener listener) {
        // The superclass handling runs first, and then all three children get the same listener.
        super.delegateClickHandling(listener);
        buttonAction.setOnClickListener(listener);
        txtActionAlternative.setOnClickListener(listener);
        actionCancel.setOnClickListener(listener);
    }
}
