/*
 * A reusable settings card built on the duplicate view, whose look and button tag come from a Type
 * value. The type is applied when inflation finishes and again whenever setType is called. Setting
 * it before or after inflation therefore both end with the matching preloaded attributes plus the
 * shared top padding. Click handling tags the action button by type before handing off to the
 * parent.
 */
package com.renreria.mate.settings.view;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;

import com.renreria.mate.R;
import com.renreria.mate.util.CustomDuplicateViewAttributes;
import com.renreria.mate.util.PreloadAttributes;
import com.renreria.mate.view.CustomDuplicateView;

public class SettingsCommonView extends CustomDuplicateView {

	/**
	 * This stays null until setType is called. While it is null, no attributes are applied and the
	 * button tag is left as it was.
	 */
	private Type type;

	public SettingsCommonView(Context context) {
		super(context);
	}

	public SettingsCommonView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SettingsCommonView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public SettingsCommonView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// This applies a type that was set before inflation finished, if there is one.
		setAttributes();
	}

	public void setType(Type type) {
		this.type = type;
		setAttributes();
	}

	private void setAttributes() {
		if (type != null) {
			switch (type) {
				case ACCESSORIES:
					setAccessoriesAttributes();
					break;
				case OTHER_APPS:
					setOtherAppsAttributes();
					break;
                default:
                    break;
			}
		}
	}

	/**
	 * This is public, unlike the other-apps variant, so callers can apply accessories styling
	 * directly without setting a type.
	 */
	public void setAccessoriesAttributes() {
		Resources res = getContext().getResources();
		CustomDuplicateViewAttributes customAttributes = PreloadAttributes.getSettingsAccessoriesAttributes(res);
		// With a base and parent base of 1, getFraction returns the plain fraction. For example, a
		// resource of 5% yields 0.05.
		customAttributes.setTopPadding(res.getFraction(R.fraction.settings_margin_from_top_percentage, 1, 1));
		setCustomDuplicateViewAttributes(customAttributes);
	}

	private void setOtherAppsAttributes() {
		Resources res = getContext().getResources();
		CustomDuplicateViewAttributes customAttributes = PreloadAttributes.getSettingsOtherAppsAttributes(res);
		customAttributes.setTopPadding(res.getFraction(R.fraction.settings_margin_from_top_percentage, 1, 1));
		setCustomDuplicateViewAttributes(customAttributes);
	}

	@Override
	public void delegateClickHandling(OnClickListener clickHandler) {
		if (type != null) {
			switch (type) {
				case ACCESSORIES:
					// The tag is set before the parent call, so it is already in place when the
					// shared click handler is attached.
					setButtonActionTag("settings_accessories_button_view_all");
					break;
				case OTHER_APPS:
					setButtonActionTag("settings_other_apps_button");
					break;
                default:
                    break;
			}
		}
		super.delegateClickHandling(clickHandler);
	}

	public enum Type {
		ACCESSORIES, OTHER_APPS
	}

}
