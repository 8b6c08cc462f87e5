/*
 * Click handler that reacts only to the close button, finishing the Activity behind the held
 * view's context; that context must be an Activity or the cast fails.
 */
package com.renreria.mate.controller;

import android.app.Activity;
import android.view.View;

import com.renreria.mate.R;

public class WhatsNewExportAsTextController implements View.OnClickListener {

    private View exportLanguageView;

    public WhatsNewExportAsTextController(View exportLanguageView) {
        this.exportLanguageView = exportLanguageView;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_close:
                ((Activity) exportLanguageView.getContext()).finish();
                break;
        }
    }
}
