/*
 * Login or sign-up dialog for onboarding, configured entirely from its arguments bundle. onAttach
 * reads the screen type and the alternative action, defaulting to SIGN_UP and NONE. onCreateView
 * hands both to the inflated LoginScreenView together with the inherited click listener. On
 * tablets the inner holder is resized to a square of dialogSide.
 */
package com.renreria.mate.fragment.onboarding;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.renreria.mate.R;
import com.renreria.mate.view.LoginScreenView;

public class FragmentLogin extends CustomOnBoardingLoginDialog {
	
	public static final String TAG = "fragment_Login";
	public static final String ALTERNATIVE_ACTION = "alternative_action";
	public static final String SCREEN_TYPE = "screen_type";
	public static final String IS_NOT_NOW_VISIBLE = "is not now visible";

	public enum TypeOfScreen {
		LOGIN,
		SIGN_UP
	}

	public enum AlternativeAction {
		NONE,
		SKIP,
		LOGIN_TYPE,
		LOGIN,
		SIGN_UP
	}

	private boolean isNotNowVisible;

	private TypeOfScreen typeOfScreen;
	private AlternativeAction alternativeAction;
	private LoginScreenView loginScreenView;
	private RelativeLayout viewHolder;

	/**
	 * The arguments are attached before the fragment is shown, so onAttach can read them under the
	 * keys SCREEN_TYPE and ALTERNATIVE_ACTION.
	 */
	public static FragmentLogin newInstance(Bundle bundle) {
		FragmentLogin fragmentLogin = new FragmentLogin(); 
		fragmentLogin.setArguments(bundle);
		return fragmentLogin;
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}

	/**
	 * Applies only on phones; tablets keep their orientation, and nothing happens while the
	 * fragment has no activity.
	 */
	private void setOrientationType(int actionInfo) {
		if (!getResources().getBoolean(R.bool.isTablet) && getActivity() != null) {
			getActivity().setRequestedOrientation(actionInfo);
		}
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The bundle itself must be non-null here; the defaults below cover a missing key, not a
		// missing bundle.
		Bundle bundle = getArguments();
		typeOfScreen = (TypeOfScreen) bundle.getSerializable(SCREEN_TYPE);
		if (typeOfScreen ==  null) {
			typeOfScreen = TypeOfScreen.SIGN_UP;
		}
		alternativeAction = (AlternativeAction) bundle.getSerializable(ALTERNATIVE_ACTION);
		if(alternativeAction == null) {
			alternativeAction = AlternativeAction.NONE;
		}
	}
	
	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return super.onCreateDialog(savedInstanceState);
	}
	
	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		loginScreenView = (LoginScreenView) inflater.inflate(R.layout.fragment_login, container, false);
		loginScreenView.setAttributes(typeOfScreen, alternativeAction);
		loginScreenView.delegateClickHandling(onClickListener);
		viewHolder = (RelativeLayout) loginScreenView.findViewById(R.id.login_layout_holder);
		if(getResources().getBoolean(R.bool.isTablet)) {
			// The cast drops any fractional part of dialogSide, and both sides get the same value,
			// so the holder is square.
			viewHolder.getLayoutParams().height = (int) dialogSide;
			viewHolder.getLayoutParams().width = (int) dialogSide;
		}
		return loginScreenView;
	}

}
