/*
 * Holds a toolbar that, once inflated, caches its action image, header text and done icon, and
 * sends clicks from the action image and the done icon to one listener. Every setter uses those
 * cached views, so it must be called only after onFinishInflate has run; before that the fields
 * are null.
 */
package com.renreria.mate.settings.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.renreria.mate.controller.ClickDelegate;
import com.renreria.mate.settings.R;
import com.renreria.mate.util.Utils;
import com.renreria.mate.view.TintableImageView;

public class SettingsToolbarView extends Toolbar implements ClickDelegate {

    private ImageView actionImage;
    private TextView txtToolbarHeader;
    private TintableImageView actionDone;


    public SettingsToolbarView(final Context context) {
       super(context);
    }

    public SettingsToolbarView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public SettingsToolbarView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        actionImage = (ImageView) this.findViewById(R.id.settings_toolbar_action_image);
        txtToolbarHeader = (TextView) this.findViewById(R.id.settings_toolbar_header);
        actionDone = (TintableImageView) this.findViewById(R.id.settings_toolbar_action_done);

        // The done icon is tinted white only when the build-variant check in Utils is true;
        // otherwise it keeps its layout tint.
        if(Utils.isMontblancVariant()) {
            actionDone.setTintColor(ColorStateList.valueOf(Color.WHITE));
        }
    }

    public void setActionText(String actionText){
        txtToolbarHeader.setText(actionText);
    }

    /**
     * The tag lets the shared listener recognise the action image. The done icon gets no tag here,
     * so the listener has to identify it another way, such as by view id.
     */
    public void setActionImageTag(String tag){
        actionImage.setTag(tag);
    }

    @Override
    public void delegateClickHandling(View.OnClickListener clickListener) {
        actionImage.setOnClickListener(clickListener);
        actionDone.setOnClickListener(clickListener);
    }

    /**
     * Despite its name, the parameter is a drawable resource id and is resolved through
     * getResources().
     */
    public void setActionImage(int string) {
        actionImage.setImageDrawable(getResources().getDrawable(string));
    }

    public void setDoneVisibility(int visibility){
        actionDone.setVisibility(visibility);
    }
}
