package com.renreria.mate.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.LinearLayout;

import com.renreria.mate.R;

/**
 * One step of the device connection screens: a description with a primary and a secondary
 * button. The screen's layout declares the children with the ids read here.
 */
public class DeviceConnectionView extends LinearLayout {

    public DeviceConnectionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Button getPrimaryButton() {
        return findViewById(R.id.deviceConnectionPrimaryButton);
    }

    public Button getSecondaryButton() {
        return findViewById(R.id.deviceConnectionSecondaryButton);
    }

    public void setDescriptionVisibility(boolean visible) {
        findViewById(R.id.deviceConnectionDescription).setVisibility(visible ? VISIBLE : GONE);
    }
}
