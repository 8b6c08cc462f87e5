/*
 * A settings panel holding a circular orientation picker and a next button. Once inflated, it
 * caches the circle and button children. If the stored device type is VIPER, it also swaps the
 * circle's drawable for the VIPER selector. Callers mark an orientation with
 * setOrientationPosition, which maps a position to a child button id, and they route clicks on the
 * circle through delegateClickHandling. The child references are set only in onFinishInflate, so
 * the other methods need inflation to have finished first.
 */
package com.renreria.mate.settings.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.renreria.mate.R;
import com.renreria.mate.controller.ClickDelegate;
import com.renreria.mate.persistence.Preferences;
import com.renreria.mate.util.OrientationUtils;
import com.renreria.mate.view.CircleView;
import com.renreria.mate.view.CustomAdjustSparkView;
import com.renreria.mate.view.CustomButton;
import com.renreria.smartpad.enums.DeviceType;

public class DeviceOrientationView extends LinearLayout implements ClickDelegate {

    public static final String SELECTED_ORIENTATION = "selected_orientation";
    public static final String IS_ORIENTATION_SELECTED = "is_orientation_selected";
    private CircleView circleView;
    private ImageButton imageButton;
    private CustomButton buttonNext;
    private CustomAdjustSparkView.OnSeekBarSnapListener onSeekBarSnapListener;

    public DeviceOrientationView(Context context) {
        super(context);
    }

    public DeviceOrientationView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DeviceOrientationView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        circleView = (CircleView) findViewById(R.id.orientation_circle_view);
        // The device type is read from persisted preferences on each inflation. For any other
        // type, the circle keeps the drawable its layout gave it.
        boolean isDeviceViperType = Preferences.getDevicePreferences(getContext()).getDeviceType() == DeviceType.VIPER;
        if (isDeviceViperType) {
            circleView.setDrawableResource(R.drawable.selector_viper_orientation);
        }
        buttonNext = (CustomButton) findViewById(R.id.discovery_orientation_button);
    }

    /**
     * This method only enables the button. Nothing in this class disables it again, so its
     * starting state comes from the layout.
     */
    public void setNextButtonEnabled() {
        buttonNext.setEnabled(true);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public DeviceOrientationView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * OrientationUtils maps the stored position to the id of the matching child of the circle, and
     * that id is marked selected. Calling this before inflation fails because circleView is still
     * null.
     */
    public void setOrientationPosition(int orientationPosition) {
        int selectedID = OrientationUtils.getConfigurationButtonId(orientationPosition);
        circleView.setSelectedViewId(selectedID);
    }

    @Override
    public void delegateClickHandling(View.OnClickListener clickHandler) {
        circleView.setOnClickListener(clickHandler);
    }

}
