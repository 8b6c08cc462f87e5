package com.renreria.zushi.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.os.Bundle;

/**
 * The login flow's error screen: a title, a message, one action button and, when the extras ask for
 * it ("flag_show_cancel_button"), a cancel button. The extras are handed back to the listener.
 */
public class ErrorMessageFragment extends DialogFragment {

    private static final String KEY_BUTTON_TEXT = "button-text";
    private static final String KEY_TITLE = "title";
    private static final String KEY_MESSAGE = "message";
    private static final String KEY_EXTRA = "extra";

    public interface OnErrorClickListener {
        void onPositiveButtonClicked(Bundle extraData);

        void onNegativeButtonClicked(Bundle extraData);
    }

    private OnErrorClickListener mListener;

    public static ErrorMessageFragment newInstance(String buttonText, String title, String errMsg, Bundle extraData, OnErrorClickListener listener) {
        ErrorMessageFragment fragment = new ErrorMessageFragment();
        Bundle args = new Bundle();
        args.putString(KEY_BUTTON_TEXT, buttonText);
        args.putString(KEY_TITLE, title);
        args.putString(KEY_MESSAGE, errMsg);
        args.putBundle(KEY_EXTRA, extraData != null ? extraData : new Bundle());
        fragment.setArguments(args);
        fragment.mListener = listener;
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Bundle args = getArguments();
        final Bundle extra = args.getBundle(KEY_EXTRA);
        if (mListener == null) {
            mListener = findHostListener();
        }
        setCancelable(false);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(args.getString(KEY_TITLE))
                .setMessage(args.getString(KEY_MESSAGE))
                .setPositiveButton(args.getString(KEY_BUTTON_TEXT), (dialog, which) -> {
                    if (mListener != null) {
                        mListener.onPositiveButtonClicked(extra);
                    }
                });
        if (extra.getBoolean(WebViewFragment.KEY_SHOW_CANCEL_FLAG, false)) {
            builder.setNegativeButton(android.R.string.cancel, (dialog, which) -> {
                if (mListener != null) {
                    mListener.onNegativeButtonClicked(extra);
                }
            });
        }
        return builder.create();
    }

    /**
     * The login dialog (WebViewFragment, shown by CloudBase under this tag in the same manager) is
     * the only listener passed to newInstance, so a recreated error screen finds it there.
     */
    private OnErrorClickListener findHostListener() {
        Fragment login = getFragmentManager() != null ? getFragmentManager().findFragmentByTag("web-fragment-login") : null;
        return login instanceof OnErrorClickListener ? (OnErrorClickListener) login : null;
    }
}
