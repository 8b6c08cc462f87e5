/*
 * Root layout of the settings screen, holding a content container and a settings toolbar that are
 * found by id once inflation finishes. Callers use the container's id to host content, and drive
 * the toolbar's header text, action image, click listener and done visibility through this view.
 * onFinishInflate must have run before any of these methods is called.
 */
package com.renreria.mate.settings.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.renreria.mate.R;
import com.renreria.mate.view.BaseLinearLayoutView;

public class SettingsActivityView extends BaseLinearLayoutView {

    private FrameLayout settingsContainer;
    private SettingsToolbarView settingActivityToolbar;

    public SettingsActivityView(Context context) {
        super(context);
    }

    public SettingsActivityView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SettingsActivityView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public SettingsActivityView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }


    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Both lookups run after inflation because the children exist only then. Until this method
        // runs, the fields are null and every public method below would throw
        // NullPointerException.
        settingsContainer = (FrameLayout) findViewById(R.id.settings_container);
        settingActivityToolbar = (SettingsToolbarView) findViewById(R.id.settings_toolbar_view);

    }

    public void setToolbarActionText(String title) {
        settingActivityToolbar.setActionText(title);
    }

    @Override
    public void delegateClickHandling(View.OnClickListener listener) {
        // The action image is tagged before the listener is attached, so a shared listener can
        // recognise this click by the tag string. This override does not call the superclass
        // version.
        settingActivityToolbar.setActionImageTag("settings_toolbar_main");
        settingActivityToolbar.delegateClickHandling(listener);
    }

    /**
     * Returns the id the layout assigned to the container, for use wherever a view id is needed to
     * host content.
     */
    public int getContainerId() {
        return settingsContainer.getId();
    }

    public void showCancelButton(){
        settingActivityToolbar.setActionImage(R.drawable.btn_cancel);
    }

    public void setDoneVisibility(int visibility) {
        settingActivityToolbar.setDoneVisibility(visibility);
    }
}
