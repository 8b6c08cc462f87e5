/*
 * Drives the export-as-text screen: it picks a handwriting-recognition language, asks the cloud
 * service to recognize the given pages, and shows the result in the view. Construction already
 * sends the first request when online, and refreshExportLanguage repeats it with another language.
 * The reply arrives as a CloudHWRTextResponseEvent on the main thread, which stores the text and
 * its mime type for a later export click and marks the request handled. A repeatable error cancels
 * through the listener, while a failed service call shows an error and disables the export button.
 */
package com.renreria.mate.controller;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.renreria.mate.R;
import com.renreria.mate.cloud.CloudService;
import com.renreria.mate.cloud.CloudServiceProvider;
import com.renreria.mate.cloud.hwr.HWRLanguage;
import com.renreria.mate.event.cloud.CloudHWRTextResponseEvent;
import com.renreria.mate.listener.ExportAsTextControllerListener;
import com.renreria.mate.listener.OnBackPressedListener;
import com.renreria.mate.persistence.Preferences;
import com.renreria.mate.view.CustomDialog;
import com.renreria.mate.view.ExportAsTextView;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ExportAsTextController extends HWRRequestController implements View.OnClickListener, OnBackPressedListener {

    public static final String MIME_TYPE_HTML = "text/html";

    private final ExportAsTextView exportAsTextView;
    private final ExportAsTextControllerListener listener;
    private RequestRunnable requestRunnable;
    private List<String> pageIds;
    private HWRLanguage language;
    private String recognizedText;
    private String mimeType;


    public ExportAsTextController(ExportAsTextView exportAsTextView, ExportAsTextControllerListener listener, ArrayList<String> pageIds) {
        this.exportAsTextView = exportAsTextView;
        this.listener = listener;

        this.pageIds = pageIds;
        // Enabled before the first request so that an error from the constructor's request is
        // already reported with a dialog.
        setShowDialogOnError(true);
        // Passing null takes the language from the account preferences rather than from a caller's
        // choice.
        language = getExportLanguage(null);

        refreshExportLanguageAndRequestText();
    }


    @Override
    protected void onRepeatableError() {
        // The cancel callback is queued on the view, so it runs after this call returns, while the
        // progress indicator is hidden right away.
        exportAsTextView.post(new Runnable() {
            @Override
            public void run() {
                listener.onCancel();
            }
        });
        exportAsTextView.hideProgress();
    }

    @Override
    protected Context getContext() {
        return exportAsTextView.getContext();
    }

    @Override
    protected Runnable getRequest() {
        CloudService service = CloudServiceProvider.getCloudService(getContext());

        // One runnable is reused for every request. Later calls only swap in the current language
        // key and page list and keep the cloud service from the first call.
        if (requestRunnable == null) {
            requestRunnable = new RequestRunnable(service, language.key, pageIds);
        } else {
            requestRunnable.setParameters(language.key, pageIds);
        }

        return requestRunnable;
    }

    private void requestText() {
        // run is called directly on the caller's thread, and the progress indicator is shown once
        // it returns.
        getRequest().run();
        showProgress();
    }

    private void showProgress() {
        exportAsTextView.showProgress();
    }

    private HWRLanguage getExportLanguage(String queriedLanguage) {
        String language;

        if (queriedLanguage == null) {
            Preferences preferences = Preferences.getInkspaceAccountPreferences(getContext());
            language = preferences.getCloudHWRLanguage();
        } else {
            language = queriedLanguage;
        }

        // A null or empty value falls back to en_US, e.g. when an account has no stored language.
        if (TextUtils.isEmpty(language)) {
            language = "en_US";
        }

        return HWRLanguage.getLanguageForKey(language);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_close: {
                listener.onCancel();
                break;
            }

            case R.id.export_as_text_export_button: {
                // Sends whatever the last response stored. Both values are still null if no
                // response has arrived yet.
                listener.onExportRequested(recognizedText, mimeType);
                break;
            }

            case R.id.export_as_text_language_container: {
                CloudService service = CloudServiceProvider.getCloudService(getContext());

                // Another language needs a new request, so the picker is only offered while
                // online.
                if (service.isOnline()) {
                    listener.onExportLanguageChangeRequested(language.key);
                } else {
                    CustomDialog.showAlertDialog(getContext(), R.string.settings_no_internet_dialog_title, R.string.settings_no_internet_dialog_message);
                }
                break;
            }

        }
    }

    @Override
    public boolean onBackPressed() {
        listener.onCancel();

        // The back press is always consumed after cancelling.
        return true;
    }

    public void refreshExportLanguage(String languageKey) {
        language = getExportLanguage(languageKey);
        refreshExportLanguageAndRequestText();
    }

    private void refreshExportLanguageAndRequestText() {
        exportAsTextView.setLanguage(language.displayedName);

        CloudService service = CloudServiceProvider.getCloudService(getContext());

        // Offline, the language label is still updated, but no request is sent and the earlier
        // text stays shown.
        if (service.isOnline()) {
            requestText();
            showProgress();
        } else {
            CustomDialog.showAlertDialog(getContext(), R.string.export_as_text_no_internet_dialog_title, R.string.export_as_text_no_internet_dialog_message);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(CloudHWRTextResponseEvent event) {
        recognizedText = event.getRecognizedText();
        mimeType = event.getMimeType();

        // The event's mime type must not be null, since switching on a String dereferences it.
        // Only text/html is rendered as rich text; any other type is shown as plain text.
        switch (mimeType) {
            case MIME_TYPE_HTML: {
                exportAsTextView.setRecognizedRichText(recognizedText);
                break;
            }

            default: {
                exportAsTextView.setRecognizedText(recognizedText);
                break;
            }
        }

        setRequestHandled();
    }

    private class RequestRunnable implements Runnable {
        private CloudService cloudService;
        private String languageKey;
        private List<String> pageIds;

        RequestRunnable(CloudService cloudService, String languageKey, List<String> pageIds) {

            this.cloudService = cloudService;

            this.languageKey = languageKey;

            this.pageIds = pageIds;
        }

        void setParameters(String languageKey, List<String> pageIds) {
            this.languageKey = languageKey;

            this.pageIds = pageIds;
        }

        @Override
        public void run() {
            // nb_NO is rewritten to no_NO before sending, and the field keeps the rewritten value
            // until setParameters replaces it.
            if (languageKey.equals("nb_NO")) {
                languageKey = "no_NO";
            }

            cloudService.requestExportAsText(languageKey, pageIds, new CloudService.AccountOperationListener() {
                @Override
                public void onOperationFinished(boolean success) {
                    // Success does nothing here, since the text comes through the response event.
                    // View changes are posted to the main looper so they run on the UI thread,
                    // whichever thread delivers this callback.
                    if (!success) {
                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                exportAsTextView.setErrorText(R.string.on_boarding_retry_pairing_dialog_description);
                                ((TextView) exportAsTextView.findViewById(R.id.export_as_text_export_button)).setEnabled(false);

                            }
                        });
                    }
                }
            });
        }

    }
}
