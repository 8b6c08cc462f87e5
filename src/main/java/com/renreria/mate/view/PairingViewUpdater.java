/*
 * Reads and updates controls of whichever pairing step layout is currently under a root view: the
 * naming field and its next button, the orientation step's next button, and the naming title. Each
 * method looks its view up by id on every call. When that view is not in the current layout, the
 * method does nothing or returns null or false, so one instance can serve several step layouts.
 */
package com.renreria.mate.view;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.renreria.mate.R;
import com.renreria.mate.util.SmartpadNameTextWatcher;

import org.apache.commons.lang3.StringUtils;

/**
 * Helper class to make some actions on one of pairing process views i.e zoom view, naming view, orientation view.
 */
public class PairingViewUpdater {
    private static final boolean DEBUG = false;
    private static final String TAG = PairingViewUpdater.class.getSimpleName();

    private final ViewGroup rootView;

    public PairingViewUpdater(@NonNull ViewGroup rootView) {
        this.rootView = rootView;
    }

    /**
     * Sets the name and moves the cursor to its end. The next button is enabled only when the name
     * contains a non-whitespace character; for example, "   " leaves it disabled.
     */
    public void setSparkName(@NonNull CharSequence sparkName) {
        EditText textView = (EditText) rootView.findViewById(R.id.discovery_naming_edit_txt);
        if (textView != null) {
            textView.setText(sparkName);
            textView.setSelection(sparkName.length());


            View next = rootView.findViewById(R.id.discovery_naming_button_next);
            if (next != null) {
                next.setEnabled(!StringUtils.isBlank(sparkName));
            }

        }
    }

    /**
     * Returns null when the naming field is absent from the layout; otherwise it returns the
     * field's current text as a String.
     */
    public String getSparkName() {
        TextView textView = (TextView) rootView.findViewById(R.id.discovery_naming_edit_txt);
        if (textView != null) {
            CharSequence text = textView.getText();
            if (text != null) {
                return text.toString();
            }
        }
        return null;
    }


    public void setOrientationNextStepAllowed(boolean allowed) {
        View next = rootView.findViewById(R.id.discovery_orientation_button);
        if (next != null) {
            next.setEnabled(allowed);
        }
    }

    /**
     * Returns true only if a view with resId was found and given the listener, which lets callers
     * tell whether the current layout contains it.
     */
    private boolean delegateClick(
                                  @IdRes int resId, View.OnClickListener onClickListener) {

        boolean result = false;
        View child;
        child = rootView.findViewById(resId);
        if (child != null) {
            child.setOnClickListener(onClickListener);
            result = true;
        }
        return result;
    }


    public boolean delegateSparkNameTitleClick(View.OnClickListener onClickListener) {
        return delegateClick(R.id.discovery_naming_txt_title, onClickListener);
    }

    /**
     * To detach the watcher later, removeTextWatcher must be passed this same watcher object.
     */
    public void addTextWatcher(SmartpadNameTextWatcher smartpadNameTextWatcher) {
        TextView textView = (TextView) rootView.findViewById(R.id.discovery_naming_edit_txt);
        if (textView != null) {
            textView.addTextChangedListener(smartpadNameTextWatcher);
        }
    }

    public void removeTextWatcher(SmartpadNameTextWatcher smartpadNameTextWatcher) {
        TextView textView = (TextView) rootView.findViewById(R.id.discovery_naming_edit_txt);
        if (textView != null) {
            textView.removeTextChangedListener(smartpadNameTextWatcher);
        }
    }

    /**
     * Applies the blank-name rule of setSparkName to the next button without changing the field's
     * text.
     */
    public void setNameNextStepAllowed(CharSequence sparkName) {
        View next = rootView.findViewById(R.id.discovery_naming_button_next);
        if (next != null) {
            next.setEnabled(!StringUtils.isBlank(sparkName));
        }
    }
}
