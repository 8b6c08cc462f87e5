package com.renreria.mate.view;

/**
 * Holds the listener type of the orientation seek bar.
 */
public class CustomAdjustSparkView {
    public interface OnSeekBarSnapListener {
        void onSnap(int position);
    }
}
