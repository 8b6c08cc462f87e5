/*
 * Hosts a paged pair-new-device flow: a custom pager, a page indicator kept in step with it, and a
 * toolbar whose action text comes from a string resource. jumpTo and jumpBackTo move the pager and
 * also set the indicator. The scrollTo methods move only the pager and leave the indicator to
 * setProgress or a page-change listener. The indicator count is read from the adapter at inflation
 * if one exists, and again each time setViewPagerAdapter is called.
 */
package com.renreria.mate.view.settings;

import android.annotation.TargetApi;
import android.content.Context;
import androidx.viewpager.widget.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.renreria.mate.R;
import com.renreria.mate.util.SettingsPagerAdapter;
import com.renreria.mate.view.CustomPageIndicator;
import com.renreria.mate.view.CustomViewPager;
import com.renreria.mate.view.PairingViewUpdater;
import com.renreria.mate.view.SettingsToolbarView;

public class SettingsPairNewSparkView extends RelativeLayout {

    private CustomViewPager settingsViewPager;
    private CustomPageIndicator pageIndicator;
    private SettingsToolbarView pairNewDeviceToolbar;
    private PairingViewUpdater viewUpdater;
    public SettingsPairNewSparkView(Context context) {
        super(context);
    }

    public SettingsPairNewSparkView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SettingsPairNewSparkView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(21)
    public SettingsPairNewSparkView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
         settingsViewPager = findViewById(R.id.view_pager_settings);
        /*
        Initial progress indicator initialization
         */
        pageIndicator = findViewById(R.id.pair_new_spark_page_indicator);
        // The layout may inflate without an adapter. In that case the count stays unset until
        // setViewPagerAdapter supplies it.
        if (settingsViewPager.getAdapter() != null)
            pageIndicator.setCount(settingsViewPager.getAdapter().getCount());

        pairNewDeviceToolbar = findViewById(R.id.settings_toolbar_view);
        pairNewDeviceToolbar.setActionText(getContext().getResources().getString(R.string.settings_header_pair_new_spark));
    }

    /*
    Delegates the click handler to the toolbar and it's underlying items.
     */
    public void delegateClickHandling(View.OnClickListener clickHandler) {
        // The tag lets the shared handler recognise a tap on the toolbar's action image, since the
        // same listener is passed on to all toolbar items.
        pairNewDeviceToolbar.setActionImageTag("settings_toolbar_pair_new_device");
        pairNewDeviceToolbar.delegateClickHandling(clickHandler);
    }

    /*
    Set the viewpager adapter.
     */
    public void setViewPagerAdapter(SettingsPagerAdapter adapter) {
        settingsViewPager.setAdapter(adapter);
        pageIndicator.setCount(adapter.getCount());
    }

    /*
    Jumps to the given position
     */
    public void jumpTo(int position) {
        settingsViewPager.jumpToPosition(position);
        // The position goes to the indicator unchanged, whereas setProgress adds one. For example,
        // jumpTo(2) shows progress 2, but setProgress(2) shows 3.
        pageIndicator.setProgress(position);
    }

    public void jumpBackTo(int position) {
        settingsViewPager.jumpBackToPosition(position);
        pageIndicator.setProgress(position);
    }

    /**
     * Neither scroll method updates pageIndicator, so callers keep it in sync through setProgress.
     */
    public void scrollToWithAnimation(int position) {
        settingsViewPager.setItemPositionWithAnimation(position);
    }

    public void scrollToNoAnimation(int position) {
        settingsViewPager.setItemPositionNoAnimation(position);
    }

    public void delegateOnPageChangedListener(ViewPager.OnPageChangeListener pageChangeListener) {
        settingsViewPager.setOnPageChangeListener(pageChangeListener);
    }

    public int getCurrentPosition() {
        return settingsViewPager.getCurrentItem();
    }

    /**
     * This converts a zero-based page index to the indicator's one-based progress: page 0 shows as
     * 1.
     */
    public void setProgress(int progress) { pageIndicator.setProgress(progress+1); }
}
