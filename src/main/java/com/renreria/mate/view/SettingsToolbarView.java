/*
 * Toolbar whose header text and single action image are set by its owner, with clicks on that
 * image routed to a listener given through ClickDelegate. The children are looked up in
 * onFinishInflate, so every setter needs inflation to have finished first.
 */
package com.renreria.mate.view;

import android.content.Context;
import androidx.annotation.DrawableRes;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.renreria.mate.R;
import com.renreria.mate.controller.ClickDelegate;

/**
 * Toolbar view for settings activity
 */
public class SettingsToolbarView extends Toolbar implements ClickDelegate {

    private ImageView actionImage;
    private TextView txtToolbarHeader;

    public SettingsToolbarView(Context context) {
        super(context);
    }

    public SettingsToolbarView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public SettingsToolbarView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        actionImage = (ImageView) findViewById(R.id.settings_toolbar_action_image);
        txtToolbarHeader = (TextView) findViewById(R.id.settings_toolbar_header);

    }

    public void setActionText(String text) {
        txtToolbarHeader.setText(text);
    }

    /**
     * The tag lets a shared click listener identify clicks on this image.
     */
    public void setActionImageTag(String tag) {
        actionImage.setTag(tag);
    }

    @Override
    public void delegateClickHandling(View.OnClickListener listener) {
        // Only the action image receives the listener; the header text gets no listener here.
        actionImage.setOnClickListener(listener);
    }

    public void setActionImage(@DrawableRes int resId){
        // Resolves the drawable through this view's resources and replaces the image currently
        // shown.
        actionImage.setImageDrawable(getResources().getDrawable(resId));
    }
}
