package com.renreria.mate.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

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

    public TextView getProgressBarTextView() {
        return findViewById(R.id.deviceConnectionProgressText);
    }

    /** Shows an extra line under the description. */
    public void setAdditionalDescVisibility(String text) {
        TextView additional = findViewById(R.id.deviceConnectionAdditionalDescription);
        additional.setText(text);
        additional.setVisibility(VISIBLE);
    }

    public void setDeviceConnectionViewImageResource(int drawableId) {
        ((ImageView) findViewById(R.id.deviceConnectionImage)).setImageResource(drawableId);
    }
}
