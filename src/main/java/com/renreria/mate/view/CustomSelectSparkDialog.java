/*
 * Dialog that lists detected devices for a single choice and reports selection, cancellation and
 * confirmation through OnSparkSelectedListener. The devices list is shared by reference with the
 * adapter built in onCreate, so items added before showing fill the list and items added after it
 * trigger a refresh. The public cancel-related setters throw, and cancelability is switched
 * internally with super calls depending on selectionEnabled and on confirmation. The listener and
 * at least one device must be present before the dialog is created, because onCreate selects
 * position 0 and notifies the listener at once.
 */
package com.renreria.mate.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.renreria.mate.R;
import com.renreria.mate.service.DetectedDeviceHolder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class CustomSelectSparkDialog extends Dialog implements AdapterView.OnItemClickListener {

    private ListView listWithNames;
    /**
     * The same instance is handed to the adapter, so changing this list changes what the ListView
     * shows.
     */
    private List<DetectedDeviceHolder> devices = new ArrayList<>();
    private OnSparkSelectedListener listener;
    private DialogListAdapter adapter;
    private Button confirmButton;

    /**
     * When false, the dialog shows the confirmed/progress state: it cannot be cancelled and its
     * controls are disabled.
     */
    private boolean selectionEnabled;

    public CustomSelectSparkDialog(Context context) {

        super(context);
        init();

    }

    public CustomSelectSparkDialog(Context context, int theme) {

        super(context, theme);
        init();

    }

    /**
     * Calls the super setters directly because this class's own overrides throw; onCreate later
     * replaces this cancel listener with one that reports to OnSparkSelectedListener.
     */
    protected CustomSelectSparkDialog(Context context,
                                      boolean cancelable,
                                      OnCancelListener cancelListener) {

        super(context);
        super.setCancelable(cancelable);
        super.setOnCancelListener(cancelListener);
        init();
    }

    /**
     * Called from every constructor, because requestWindowFeature must run before setContentView
     * in onCreate.
     */
    private boolean init() {

        this.selectionEnabled = true;
        return requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    public void addItem(DetectedDeviceHolder device) {

        devices.add(device);

        if (adapter != null) {

            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Replaces the whole list instead of appending to it.
     */
    public void addItems(Collection<DetectedDeviceHolder> device) {

        devices.clear();
        devices.addAll(device);

        if (adapter != null) {

            adapter.notifyDataSetChanged();
        }
    }

    /**
     * The three overrides block outside changes to cancel behaviour; inside the class only super
     * calls change it.
     */
    @Override
    public void setCancelable(boolean flag) {

        throw new UnsupportedOperationException("Always cancelable!");
    }

    @Override
    public void setCanceledOnTouchOutside(boolean cancel) {

        throw new UnsupportedOperationException("Always cancelled");
    }

    @Override
    public void setOnCancelListener(OnCancelListener listener) {

        throw new UnsupportedOperationException(
                "Please set OnSparkSelectedListener and listen for onSparkSelectionCancelled()");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.custom_select_spark_dialog);

        listWithNames = (ListView) findViewById(R.id.list_spark_names_holder);
        listWithNames.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        adapter = new DialogListAdapter(getContext(), R.layout.layout_select_spark_name_item, devices);

        listWithNames.setAdapter(adapter);
        listWithNames.setOnItemClickListener(this);
        // Checks the first row and notifies the listener right away, so a null listener or an
        // empty device list fails here.
        selectItem(0);

        // Back presses and outside touches, while they are allowed, reach the listener as a
        // cancellation.
        super.setOnCancelListener(new OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {

                listener.onSparkSelectionCancelled();
            }
        });

        confirmButton = (Button) findViewById(R.id.select_spark_dialog_button_next);
        confirmButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                onConfirmButtonClicked();
            }
        });

        // Applies any setSelectionEnabled call made before the dialog was created.
        setSelectionEnabledInt();
    }

    /**
     * Locks the dialog so it cannot be cancelled and its button and list are disabled. When
     * animated, the button fades out over 200 ms, its text is swapped when that fade ends, and
     * then it fades back in over 200 ms.
     */
    private void setSparkSelectionConfirmed(boolean animate) {

        super.setCancelable(false);
        super.setCanceledOnTouchOutside(false);

        confirmButton.setEnabled(false);

        listWithNames.setEnabled(false);

        // set progress

        if (animate) {

            ObjectAnimator buttonOutAnimator = ObjectAnimator.ofFloat(confirmButton, View.ALPHA, 1f, 0f);
            buttonOutAnimator.addListener(new AnimatorListenerAdapter() {

                @Override
                public void onAnimationEnd(Animator animation) {

                    // Removes this end callback once it has run, so the text swap happens only
                    // once.
                    animation.removeListener(this);

                    confirmButton.setText(getContext().getString(R.string.on_boarding_confirm_connection_progress_text));
                }
            });
            buttonOutAnimator.setDuration(200);
            ObjectAnimator buttonInAnimator = ObjectAnimator.ofFloat(confirmButton, View.ALPHA, 0f, 1f);
            buttonInAnimator.setDuration(200);

            AnimatorSet buttonTextAnimatorSet = new AnimatorSet();
            buttonTextAnimatorSet.playSequentially(buttonOutAnimator, buttonInAnimator);
            buttonTextAnimatorSet.start();
        } else {

            confirmButton.setText(getContext().getString(R.string.on_boarding_confirm_connection_progress_text));
        }
    }

    /**
     * The UI is locked before the listener is notified, so a second click cannot confirm twice.
     */
    private void onConfirmButtonClicked() {

        setSparkSelectionConfirmed(true);
        this.listener.onSparkSelectionConfirmed();
    }

    /**
     * Before onCreate the button is null, so only the flag is stored and onCreate applies it.
     */
    public void setSelectionEnabled(boolean selectionEnabled) {

        this.selectionEnabled = selectionEnabled;

        if (this.confirmButton != null) {

            setSelectionEnabledInt();
        }
    }

    private void setSelectionEnabledInt() {

        if (!selectionEnabled) {

            setSparkSelectionConfirmed(false);
        } else {

            super.setCancelable(true);
            super.setCanceledOnTouchOutside(true);

            confirmButton.setEnabled(true);

            listWithNames.setEnabled(true);

            confirmButton.setText(getContext().getString(R.string.select_spark_dialog_button_select));
        }
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();
    }

    /**
     * The list is refreshed after checking the row so that getView reads the new checked state and
     * updates each row's selected look.
     */
    public void selectItem(int position) {

        listWithNames.setItemChecked(position, true);
        adapter.notifyDataSetChanged();

        listener.onSparkSelected(adapter.getItem(position));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        selectItem(position);
    }

    public void setOnSparkSelectedListener(OnSparkSelectedListener listener) {

        this.listener = listener;
    }

    public interface OnSparkSelectedListener {
        void onSparkSelected(DetectedDeviceHolder device);

        void onSparkSelectionCancelled();

        void onSparkSelectionConfirmed();
    }

    /**
     * Keeps its own reference to the shared list, so getView reads names straight from the
     * dialog's devices.
     */
    public static class DialogListAdapter extends ArrayAdapter<DetectedDeviceHolder> {

        private int resource;
        private List<DetectedDeviceHolder> names;

        public DialogListAdapter(Context context, int resource, List<DetectedDeviceHolder> objects) {
            super(context, resource, objects);
            this.resource = resource;
            this.names = objects;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View view = convertView;

            // Inflates a new row only when there is no recycled view to reuse.
            if (view == null) {

                LayoutInflater vi = LayoutInflater.from(getContext());
                view = vi.inflate(resource, parent, false);
            }

            // device name
            String deviceName = names.get(position).getDeviceName();
            // A device with no name is shown with a localized placeholder text.
            if (deviceName == null) {
                deviceName = getContext().getString(R.string.select_spark_dialog_unknown_device);
            }

            TextView tvName = (TextView) view.findViewById(R.id.txt_select_spark_name);
            tvName.setText(deviceName);

            // Casting parent to ListView ties this adapter to a ListView; the selected state
            // mirrors that list's checked item.
            final boolean selected = ((ListView) parent).isItemChecked(position);
            view.setSelected(selected);

            return view;
        }
    }
}
