/*
 * Orientation step view in which the user picks a position on a CircleView. After inflation it
 * binds the child views and switches the circle's drawable when the stored device type is VIPER.
 * It also starts with the action button disabled until setNextButtonEnabled is called. The
 * attributes setter fills the texts and the portrait-only spacer. Clicks from the button, the
 * action text and the circle all go to one listener. setOrientationPosition maps a config value to
 * a circle button id through OrientationUtils.
 */
package com.renreria.mate.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.TextView;

import com.renreria.mate.R;
import com.renreria.mate.persistence.Preferences;
import com.renreria.mate.util.DiscoveryOrientationViewAttributes;
import com.renreria.mate.util.OrientationUtils;
import com.renreria.smartpad.enums.DeviceType;

public class DiscoveryOrientationView extends BaseLinearLayoutView {

    private CircleView circleView;
    private TextView txtTitle;
    private TextView txtAction;
    private CustomButton buttonAction;
    private FractionalSpacerView topPadding;
    private ImageButton imageButton;

    public DiscoveryOrientationView(Context context) {
        super(context);
    }

    public DiscoveryOrientationView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DiscoveryOrientationView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public DiscoveryOrientationView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    private boolean isCurrentOrientationPortrait() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    public void addOnPreLoadListener(){
        getViewTreeObserver().addOnWindowAttachListener(new ViewTreeObserver.OnWindowAttachListener() {
            @Override
            public void onWindowAttached() {

            }

            @Override
            public void onWindowDetached() {

            }
        });
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        circleView = (CircleView) findViewById(R.id.orientation_circle_view);
        // The device type is read from stored preferences once, at inflation; a later change does
        // not switch the drawable.
        boolean isVIPER = Preferences.getDevicePreferences(getContext()).getDeviceType() == DeviceType.VIPER;
        if(isVIPER) {
            circleView.setDrawableResource(R.drawable.selector_viper_orientation);
        }
        txtTitle = (TextView) findViewById(R.id.discovery_orientation_title);

        buttonAction = (CustomButton) findViewById(R.id.discovery_orientation_button);
        // Disabled until setNextButtonEnabled, so the user cannot continue before the controller
        // allows it.
        buttonAction.setEnabled(false);

        // Uses the same action-text and spacer ids as the naming view's layout.
        txtAction = (TextView) findViewById(R.id.discovery_naming_txt_action);
        txtAction.setAllCaps(true);
        // As in the naming view, the spacer is looked up only in portrait and is otherwise null.
        if (isCurrentOrientationPortrait()){
            topPadding = (FractionalSpacerView) findViewById(R.id.discovery_naming_top_padding);
        }

    }

    public void setNextButtonEnabled(){
        buttonAction.setEnabled(true);
    }

    public void setDiscoveryOrientationViewAttributes(DiscoveryOrientationViewAttributes discoveryNamingAttributes){
        txtTitle.setText(discoveryNamingAttributes.getTitle());
        // Unlike the naming view, this keeps the existing left, top and right padding and replaces
        // only the bottom.
        txtTitle.setPadding(txtTitle.getPaddingLeft(), txtTitle.getPaddingTop(), txtTitle.getPaddingRight(), discoveryNamingAttributes.getTxtTitleBottomPadding());
        buttonAction.setText(discoveryNamingAttributes.getButtonText());
        if (discoveryNamingAttributes.isActionTxtNotVisible()){
            txtAction.setVisibility(GONE);
        } else {
            txtAction.setText(discoveryNamingAttributes.getActionText());
        }

        // The orientation check guards against the null landscape spacer; NaN means no height is
        // given.
        if(isCurrentOrientationPortrait() && !Float.isNaN(discoveryNamingAttributes.getTopPadding())){
            topPadding.setHeightPercentage(discoveryNamingAttributes.getTopPadding());
        }
    }

    @Override
    public void delegateClickHandling(OnClickListener clickListener) {
        buttonAction.setOnClickListener(clickListener);
        txtAction.setOnClickListener(clickListener);
        // The circle shares the listener with the button and the action text.
        circleView.setOnClickListener(clickListener);
    }

    /**
     * Converts the config value into a circle button view id and marks that button as selected.
     */
    public void setOrientationPosition(int config) {
        int configurationResource = OrientationUtils.getConfigurationButtonId(config);

        circleView.setSelectedViewId(configurationResource);
    }

    public void deselectViews(){
        circleView.deselectViews();
    }

    public void setActionButtonTag(String tag){
        buttonAction.setTag(tag);
    }

    public void setActionTextTag(String tag){
        txtAction.setTag(tag);
    }

}
