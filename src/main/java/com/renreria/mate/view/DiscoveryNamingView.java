/*
 * Naming step view. After inflation it binds a name field, title, action text, action button and,
 * in portrait only, a fractional top spacer. setDiscoveryNamingAttributes fills those views from a
 * DiscoveryNamingAttributes. The remaining methods pass listeners and tags down to the child
 * views, so a controller outside this view handles clicks, editor actions and text changes. Every
 * method expects onFinishInflate to have run first.
 */
package com.renreria.mate.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.renreria.mate.R;
import com.renreria.mate.util.DiscoveryNamingAttributes;

public class DiscoveryNamingView extends BaseLinearLayoutView {

    private CustomEditTxt edtSparkName;
    private TextView txtTitle;
    private TextView txtAction;
    private FractionalSpacerView topPadding;
    private CustomButton buttonAction;

    public DiscoveryNamingView(Context context) {
        super(context);
    }

    public DiscoveryNamingView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DiscoveryNamingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Reads the current configuration on each call, so the result follows the orientation at call
     * time.
     */
    private boolean isCurrentOrientationPortrait() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public DiscoveryNamingView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        edtSparkName = (CustomEditTxt) findViewById(R.id.discovery_naming_edit_txt);
        txtTitle = (TextView) findViewById(R.id.discovery_naming_txt_title);
        buttonAction = (CustomButton) findViewById(R.id.discovery_naming_button_next);
        txtAction = (TextView) findViewById(R.id.discovery_naming_txt_action);
        txtAction.setAllCaps(true);
        // The spacer is bound only in portrait and stays null in landscape, which is why its later
        // use checks orientation again.
        if (isCurrentOrientationPortrait()){
            topPadding = (FractionalSpacerView) findViewById(R.id.discovery_naming_top_padding);
        }
    }

    public void setDiscoveryNamingAttributes(DiscoveryNamingAttributes discoveryNamingAttributes){
        edtSparkName.setCustomHint(discoveryNamingAttributes.getHintID());
        txtTitle.setText(discoveryNamingAttributes.getTitle());
        // Sets left, top and right padding to 0 and keeps only the given bottom padding.
        txtTitle.setPadding(0, 0, 0, discoveryNamingAttributes.getTxtTitleBottomPadding());
        buttonAction.setText(discoveryNamingAttributes.getButtonText());
        if (discoveryNamingAttributes.isActionTxtNotVisible()){
            txtAction.setVisibility(GONE);
        } else {
            txtAction.setText(discoveryNamingAttributes.getActionText());
        }

        // A NaN top padding means no spacer height is given, and the spacer keeps its own height.
        if(isCurrentOrientationPortrait() && !Float.isNaN(discoveryNamingAttributes.getTopPadding())){
            topPadding.setHeightPercentage(discoveryNamingAttributes.getTopPadding());
        }
    }

    /**
     * The editor listener is attached only when both it and the field are non-null, but the focus
     * listener is always attached and hides the keyboard whenever focus is gained or lost.
     */
    public void delegateOnEditorListener(TextView.OnEditorActionListener listener){
        if(edtSparkName != null && listener != null){
            edtSparkName.setOnEditorActionListener(listener);
        }
        edtSparkName.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                hideKeyboard(view);
            }
        });
    }

    /**
     * Hides the soft keyboard of the window that holds the given view.
     */
    public void hideKeyboard(View view ) {
        InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }


    public void setActionButtonTag(String tag){
        buttonAction.setTag(tag);
    }

    public void setTxtActionTag(String tag){
        txtAction.setTag(tag);
    }

    /**
     * Button and action text share one listener; the tags set above let that listener tell the two
     * apart.
     */
    @Override
    public void delegateClickHandling(OnClickListener clickListener) {
        buttonAction.setOnClickListener(clickListener);
        txtAction.setOnClickListener(clickListener);
    }

    /**
     * A null watcher, or a field not yet inflated, is silently ignored.
     */
    public void addTextWatcher(TextWatcher textWatcher) {
        if (edtSparkName != null && textWatcher != null){
            edtSparkName.addTextChangedListener(textWatcher);
        }
    }
}
