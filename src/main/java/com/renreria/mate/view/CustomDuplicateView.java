/*
 * Circle-image screen with title, description, action button, action text and a pairing progress
 * row, configured from a CustomDuplicateViewAttributes object. onFinishInflate looks up the child
 * views once inflation completes, so the attribute, click and tag setters only work after that.
 * The progress row's message and progress views are stored as tags on the row, keyed by their own
 * ids, so the progress setters read them back without another search. The top spacer is looked up,
 * and later adjusted, only in portrait.
 */
package com.renreria.mate.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import androidx.core.content.ContextCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renreria.mate.R;
import com.renreria.mate.controller.ClickDelegate;
import com.renreria.mate.util.CustomDuplicateViewAttributes;

/**
 * Generic view that is used for circle Views in several places that have last info format view
 * such as first time start, duplicate, no note selected ..
 */
public class CustomDuplicateView extends BaseLinearLayoutView implements ClickDelegate {

    private TextView txtTitle;
    private TextView txtDescription;
    private TextView txtAction;
    private CustomButton buttonAction;
    private ImageView imgCircle;
    private LinearLayout progressPairing;
    private FractionalSpacerView fractionalSpacerViewTop;

    public CustomDuplicateView(Context context) {
        super(context);
    }

    public CustomDuplicateView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomDuplicateView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public CustomDuplicateView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Reads the current configuration on each call rather than caching it.
     */
    private boolean isCurrentOrientationPortrait() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        imgCircle = (ImageView) findViewById(R.id.custom_duplicate_view_circle_image);
        txtTitle = (TextView) findViewById(R.id.custom_duplicate_view_txt_title);
        txtDescription = (TextView) findViewById(R.id.custom_duplicate_view_txt_description);
        buttonAction = (CustomButton) findViewById(R.id.custom_duplicate_view_button);
        txtAction = (TextView) findViewById(R.id.custom_duplicate_view_txt_action);
        // Action text always shows in capitals, whatever string is set.
        txtAction.setAllCaps(true);

        progressPairing = (LinearLayout) findViewById(R.id.custom_duplicate_view_progres_layout);
        // Caches the row's message and progress child views as tags on the row, keyed by their
        // ids, for setProgressText and setProgressImageVisible.
        progressPairing.setTag(R.id.discovery_pairing_message, progressPairing.findViewById(R.id.discovery_pairing_message));
        progressPairing.setTag(R.id.discovery_pairing_progress, progressPairing.findViewById(R.id.discovery_pairing_progress));

        // In landscape fractionalSpacerViewTop stays null; the attribute setter checks portrait
        // again before using it.
        if (isCurrentOrientationPortrait()) {
            fractionalSpacerViewTop = (FractionalSpacerView) findViewById(R.id.custom_duplicate_view_fractional_space_top);
        }
    }

    /**
     * @param attributes - contains info about how the view will look like
     */
    public void setCustomDuplicateViewAttributes(CustomDuplicateViewAttributes attributes) {

        // Visibility changes here go one way: description, button and action text are only ever
        // set GONE, and only the progress row is set VISIBLE. A second attributes object cannot
        // bring back a hidden view.
        imgCircle.setImageResource(attributes.getImageRes());

        txtTitle.setText(attributes.getTitle());

        // Keeps the layout's left, top and right padding and replaces only the bottom.
        txtTitle.setPadding(txtTitle.getPaddingLeft(), txtTitle.getPaddingTop(), txtTitle.getPaddingRight(), attributes.getTxtTitleBottomPadding());
        if (attributes.isDescriptionVisible()) {
            txtDescription.setText(attributes.getDescription());
        } else {
            txtDescription.setVisibility(View.GONE);
        }

        // Progress takes precedence. If progress and the action button are both flagged visible,
        // the button is hidden and the progress row shown. Button text is set only when progress
        // is off and the button is visible.
        if (attributes.isProgressVisible()) {
            buttonAction.setVisibility(View.GONE);
            progressPairing.setVisibility(View.VISIBLE);
        } else if (!attributes.isActionButtonVisible()) {
            buttonAction.setVisibility(View.GONE);
        } else {
            buttonAction.setText(attributes.getButtonText());
        }

        // A true value hides the action text.
        if (attributes.isActionTxtNotVisible()) {
            txtAction.setVisibility(View.GONE);
        } else {
            txtAction.setText(attributes.getActionText());
        }

        if (isCurrentOrientationPortrait()) {
            // NaN means the spacer keeps its layout height percentage.
            if (!Float.isNaN(attributes.getTopPadding())) {
                fractionalSpacerViewTop.setHeightPercentage(attributes.getTopPadding());
            }
        }


        // About-screen styling: description colour and size change, and its bottom margin drops to
        // 0. The cast expects LinearLayout params.
        if (attributes.isCustomizeForAboutScreen()) {
            Resources res = getContext().getResources();
            txtDescription.setTextColor(ContextCompat.getColor(getContext(), R.color.settings_about_description));
            // The dimension is already converted to pixels, so it is applied as PX and not scaled
            // again.
            txtDescription.setTextSize(TypedValue.COMPLEX_UNIT_PX, res.getDimensionPixelSize(R.dimen.duplicate_view_custom_txt_size));
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) txtDescription.getLayoutParams();
            lp.bottomMargin = 0;
            txtDescription.setLayoutParams(lp);
        }
    }

    /**
     * @param actionClickListener it is used for action when a button is clicked
     */
    @Override
    public void delegateClickHandling(OnClickListener actionClickListener) {
        // One listener serves all three views; the tags set through the setters below let it tell
        // which view was clicked.
        buttonAction.setOnClickListener(actionClickListener);
        txtAction.setOnClickListener(actionClickListener);
        imgCircle.setOnClickListener(actionClickListener);
    }

    public void setButtonActionTag(String tag) {
        buttonAction.setTag(tag);
    }

    public void setTxtActionTag(String tag) {
        txtAction.setTag(tag);
    }

    public void setImageActionTag(String tag) {
        imgCircle.setTag(tag);
    }


    public void setProgressText(String progressText) {
        // Before inflation finishes the row is null and the call does nothing.
        if (progressPairing != null) {
            TextView textView = (TextView) progressPairing.getTag(R.id.discovery_pairing_message);
            textView.setText(progressText);
        }
    }

    public void setProgressImageVisible(boolean visible) {
        if (progressPairing != null) {
            View progressImage = (View) progressPairing.getTag(R.id.discovery_pairing_progress);
            progressImage.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    public void setActionButtonEnabled(boolean enabled) {
        if (buttonAction != null) {
            buttonAction.setEnabled(enabled);
        }
    }
}
