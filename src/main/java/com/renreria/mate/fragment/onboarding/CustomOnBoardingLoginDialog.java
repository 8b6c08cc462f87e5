package com.renreria.mate.fragment.onboarding;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;

import androidx.fragment.app.DialogFragment;

import com.renreria.mate.view.BaseLinearLayoutView;

/**
 * Base of the onboarding dialogs. It keeps the click listener that the host delegates, and the side
 * of the square a tablet shows the dialog in: the shorter side of the screen.
 */
public class CustomOnBoardingLoginDialog extends DialogFragment {

    protected View.OnClickListener onClickListener;
    protected float dialogSide;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        dialogSide = Math.min(metrics.widthPixels, metrics.heightPixels);
    }

    /**
     * Kept for the view that onCreateView builds; a view that already exists (after recreation) is
     * re-bound at once.
     */
    public void delegateClickHandling(View.OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
        if (getView() instanceof BaseLinearLayoutView) {
            ((BaseLinearLayoutView) getView()).delegateClickHandling(onClickListener);
        }
    }
}
