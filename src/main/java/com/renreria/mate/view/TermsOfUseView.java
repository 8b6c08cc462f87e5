/*
 * Root view of a terms-of-use screen with a web view for the text and agree and cancel text
 * actions. When a click listener is delegated, both actions get fixed string tags and then the
 * same listener, so the listener tells agree from cancel by tag.
 */
package com.renreria.mate.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebView;

import com.renreria.mate.R;

public class TermsOfUseView extends BaseLinearLayoutView {

    private CustomTextViewRobotoMedium actionCancel;
    private WebView webView;
    private CustomTextViewRobotoMedium actionAgree;

    public TermsOfUseView(Context context) {
        super(context);
    }

    public TermsOfUseView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TermsOfUseView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public TermsOfUseView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Children are found only after inflation. Before this runs the fields are null, and
        // delegateClickHandling would then throw.
        actionCancel = ((CustomTextViewRobotoMedium) findViewById(R.id.image_terms_of_use_action_cancel));
        actionAgree = ((CustomTextViewRobotoMedium) findViewById(R.id.tv_terms_of_use_action_agree));
        webView = ((WebView) findViewById(R.id.terms_of_use_text));
    }

    @Override
    public void delegateClickHandling(View.OnClickListener listener) {
        // Tags are set before the listeners are attached so they are in place for the first click.
        // This override does not call the superclass version.
        setActionTags();
        actionAgree.setOnClickListener(listener);
        actionCancel.setOnClickListener(listener);
    }

    private void setActionTags(){
        actionAgree.setTag("terms_and_conditions_action_agree");
        actionCancel.setTag("terms_and_conditions_action_cancel");
    }
}
