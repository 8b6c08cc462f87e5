/*
 * Container for the onboarding flow that pairs a CustomViewPager of step pages with a
 * CustomPageIndicator. It finds both children once inflation finishes, then forwards paging,
 * adapter and progress calls to them. It also keeps the adapter typed as OnBoardingPagerAdapter
 * for callers.
 */
package com.renreria.mate.view.onboarding;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renreria.mate.R;
import com.renreria.mate.util.OnBoardingPagerAdapter;
import com.renreria.mate.view.CustomPageIndicator;
import com.renreria.mate.view.CustomViewPager;
import com.renreria.mate.view.PairingViewUpdater;

public class OnBoardingView extends RelativeLayout{

    private OnBoardingPagerAdapter adapter;
    private CustomViewPager onBoardingViewPager;
    private CustomPageIndicator progressIndicator;
    private PairingViewUpdater viewUpdater;

    public OnBoardingView(Context context) {
        super(context);
    }

    public OnBoardingView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OnBoardingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public OnBoardingView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Every other method uses these two fields, so they must not be called before inflation
        // completes, while the fields are still null.
        onBoardingViewPager = (CustomViewPager) findViewById(R.id.onboarding_view_pager);
        progressIndicator = (CustomPageIndicator) findViewById(R.id.onboarding_progress_indicator);
    }

    public void delegatePageChangeHandling(ViewPager.OnPageChangeListener listener) {
        // ViewPager holds a single listener through this setter, so a later call replaces the
        // earlier listener.
        onBoardingViewPager.setOnPageChangeListener(listener);
    }

    public void setProgressStepCount(int stepCount){
        progressIndicator.setCount(stepCount);
    }

    public void setProgress(int progress){
        progressIndicator.setProgress(progress);
    }

    public void setProgressVisible(boolean show){
        // INVISIBLE hides the indicator but keeps its space in the layout, so the pages do not
        // shift.
        progressIndicator.setVisibility(show? VISIBLE : INVISIBLE);
    }

    public void setCurrentPage(int position, boolean animate) {
        onBoardingViewPager.setCurrentItem(position, animate);
    }

    public int getCurrentPage(){
        return onBoardingViewPager.getCurrentItem();
    }

    public void setPagerAdapter(PagerAdapter adapter) {
        // The cast requires an OnBoardingPagerAdapter and throws ClassCastException for any other
        // adapter type. The cast runs before the pager is given the adapter.
        this.adapter = (OnBoardingPagerAdapter) adapter;
        onBoardingViewPager.setAdapter(adapter);
    }

    public void changeInitialScreenMessage(String text, String tag){
        // findViewById returns the first view with this id anywhere in the hierarchy, which can be
        // on whichever step page is attached. If none is found, nothing changes.
        TextView txtAction = (TextView) findViewById(R.id.custom_duplicate_view_txt_action);
        if(txtAction!=null){
            txtAction.setTag(tag);
            txtAction.setText(text);
        }
    }

    public OnBoardingPagerAdapter getAdapter() {
        return adapter;
    }
}
