/*
 * Shows a prompt to start live mode, then waits up to one minute for a Spark to connect before
 * showing a blocking error dialog. onCreateView inflates the view, builds the no-connection dialog
 * and starts a one-shot Timer. The Timer's task posts back through the Handler to show that
 * dialog, and onDestroy cancels both the dialog and the Timer. A DEVICE_DISCONNECTED
 * LiveModeErrorEvent shows a separate disconnect dialog. The positive button of either dialog
 * posts a PopFragmentEvent carrying this fragment's TAG on the app event bus.
 */
package com.renreria.mate.fragment.settings;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import androidx.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renreria.mate.R;
import com.renreria.mate.controller.EventBusProvider;
import com.renreria.mate.event.PopFragmentEvent;
import com.renreria.mate.event.livemode.LiveModeErrorEvent;
import com.renreria.mate.settings.SettingsController;
import com.renreria.mate.settings.fragments.SettingsFragment;
import com.renreria.mate.view.CustomDialog;
import com.renreria.mate.view.settings.SettingsDiscoveryConfirmConnectionView;

import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.Subscribe;

public class FragmentEnterLiveMode extends SettingsFragment {

    public static final String TAG = FragmentEnterLiveMode.class.getSimpleName();

    /**
     * Timeout in milliseconds: 60000 ms is 60 seconds, passed to startTimer from onCreateView.
     */
    private static final long ONE_MINUTE = 60000;

    /**
     * Created with the no-argument constructor, so it posts to the Looper of the thread that
     * constructs the fragment. The Timer task uses it to leave the Timer's background thread
     * before touching the dialog.
     */
    private final Handler handler = new Handler();

    private Timer timer;

    private TimerTask timerTask;

    private SettingsDiscoveryConfirmConnectionView settingsEnterLiveModeView;

    private Dialog noConnectionDialog;

    private static final boolean DEBUG = false;

    public static FragmentEnterLiveMode newInstance() {
        return new FragmentEnterLiveMode();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        settingsEnterLiveModeView = (SettingsDiscoveryConfirmConnectionView) inflater.inflate(R.layout.fragment_settings_confirm_connection, container, false);
        if (settingsEnterLiveModeView != null) {
            // Passes null when no controller is set yet; in that case setSettingsController binds
            // the listener later.
            settingsEnterLiveModeView.delegateClickHandling(settingsController != null ? settingsController.getClickListener() : null);
            TextView title = (TextView) settingsEnterLiveModeView.findViewById(R.id.custom_duplicate_view_txt_title);
            title.setText(R.string.live_mode_press_to_start);
        }

        /*
         * The dialog will be shown when we wait for a Spark to connect
         * */
        noConnectionDialog = buildNoConnectionDialog();

        /*
         * If a Spark does not connect within one minute for any reason, we show an error dialog
         * */
        startTimer(ONE_MINUTE);

        return settingsEnterLiveModeView;
    }

    @Override
    public void onDestroy() {
        if(noConnectionDialog != null && noConnectionDialog.isShowing()) {
            noConnectionDialog.cancel();
        }

        // Cancelling the Timer discards the pending task, so the dialog is not shown after the
        // fragment is destroyed.
        stopTimerTask();
        super.onDestroy();
    }

    @Override
    public void setSettingsController(SettingsController settingsController) {
        super.setSettingsController(settingsController);
        if (settingsEnterLiveModeView != null ) {
            settingsEnterLiveModeView.delegateClickHandling(settingsController.getClickListener());
        }
    }

    /**
     * Non-cancelable, so the back key or an outside touch cannot dismiss it. The only way out is
     * the positive button, which posts a PopFragmentEvent for this fragment.
     */
    private Dialog buildNoConnectionDialog() {
        return new CustomDialog.Builder(getContext()).setPositiveButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                /*
                 * If a device is not available
                 * */
                EventBusProvider.getAppEventBus().post(new PopFragmentEvent(FragmentEnterLiveMode.TAG, true));
            }
        })
        .setTitleText(R.string.live_mode_no_device_found_title)
        .setDescriptionText(R.string.live_mode_no_device_found_description)
        .setPositiveButtonText(R.string.custom_dialog_button_ok)
        .setCancelable(false)
        .build();
    }

    /**
     * Each call restarts the countdown. With a delay of 60000, a second call made 30 s after the
     * first leaves one task due 60 s after the second call, not two tasks.
     */
    public void startTimer(final long delay) {
        //cancel any timer left from a previous view
        stopTimerTask();

        //set a new Timer
        this.timer = new Timer();

        //initialize the TimerTask's job
        initializeTimerTask();

        //schedule the TimerTask to run once after the given delay
        this.timer.schedule(timerTask, delay);
    }

    public void stopTimerTask() {
        //stop the timer, if it's not already null
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    public void initializeTimerTask() {
        // TimerTask.run executes on the Timer's own thread, so showing the dialog is posted
        // through handler rather than done here.
        timerTask = new TimerTask() {
            public void run() {
                handler.post(new Runnable() {
                    public void run() {
                        noConnectionDialog.show();
                    }
                });
            }
        };
    }

    @Subscribe
    public void onLiveModeErrorEvent(LiveModeErrorEvent event) {
        // Only DEVICE_DISCONNECTED is handled; any other value falls to the default branch and
        // does nothing.
        switch (event) {
            case DEVICE_DISCONNECTED:
                Dialog deviceDisconnectedDialog = buildDeviceDisconnectedDialog();
                deviceDisconnectedDialog.show();

                /*
                 * Make sure the LiveModeErrorEvent is consumed.
                 * */
                EventBusProvider.getAppEventBus().removeStickyEvent(event);
                break;
            default:
                break;
        }
    }

    /**
     * Built from getActivity(), unlike the no-connection dialog, which uses getContext(). It is
     * also non-cancelable, and its button posts the same PopFragmentEvent.
     */
    private Dialog buildDeviceDisconnectedDialog() {
        return new CustomDialog.Builder(getActivity())
                .setPositiveButtonClickListener(v -> EventBusProvider.getAppEventBus().post(new PopFragmentEvent(TAG, true)))
                .setTitleText(R.string.live_mode_connection_lost_title)
                .setDescriptionText(R.string.on_boarding_retry_pairing_dialog_description)
                .setPositiveButtonText(R.string.on_boarding_retry_pairing_dialog_button)
                .setCancelable(false)
                .build();
    }

}
