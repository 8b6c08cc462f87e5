/*
 * Shows recognized text, either as plain text or as HTML in a WebView, together with a language
 * selector and an export button. After inflation it adds its own toolbar content into the
 * transparent toolbar and binds the views. showProgress disables the language option and export
 * button, and each result or error setter shows its content and then ends the progress state
 * through hideProgress.
 */
package com.renreria.mate.view;

import android.content.Context;
import androidx.annotation.StringRes;
import androidx.appcompat.widget.Toolbar;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.renreria.mate.R;

public class ExportAsTextView extends ToolbarView {


    protected static final String TAG = ExportAsTextView.class.getSimpleName();
    private static final String UTF8 = "UTF-8";
    private TextView textView;
    private WebView richTextView;
    private View languageOption;
    private View exportButton;
    private ProgressBar progress;
    private TextView currentLanguageTextView;

    public ExportAsTextView(Context context) {
        super(context);
    }

    public ExportAsTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ExportAsTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_transparent);
        // attachToRoot is true, so the inflated toolbar content is added as children of the
        // toolbar.
        LayoutInflater.from(getContext()).inflate(R.layout.toolbar_layout_export_as_text, toolbar, true);

        languageOption = findViewById(R.id.export_as_text_language_container);
        exportButton = findViewById(R.id.export_as_text_export_button);
        textView = (TextView) findViewById(R.id.export_as_text_recognized_text);
        richTextView = (WebView) findViewById(R.id.export_as_html);
        currentLanguageTextView = (TextView) findViewById(R.id.export_as_text_language);
        progress = (ProgressBar) findViewById(R.id.export_as_text_progress);
    }

    /**
     * Toolbar items, the language option and the export button share one listener, which must tell
     * them apart by the clicked view.
     */
    public void delegateClickHandling(OnClickListener clickListener) {
        setToolbarItemsListener(clickListener);
        languageOption.setOnClickListener(clickListener);
        exportButton.setOnClickListener(clickListener);
    }

    public void hideProgress() {
        progress.setVisibility(View.GONE);
        languageOption.setEnabled(true);
        exportButton.setEnabled(true);
    }

    /**
     * Disabling both controls while work is running prevents a second language change or export
     * from starting.
     */
    public void showProgress() {
        progress.setVisibility(View.VISIBLE);
        languageOption.setEnabled(false);
        exportButton.setEnabled(false);
    }

    /**
     * Takes a string resource id; TextView.setText(int) resolves it to text.
     */
    public void setErrorText(@StringRes int errorText) {
        textView.setText(errorText);
        textView.setVisibility(View.VISIBLE);
        hideProgress();
    }

    /**
     * Only the plain TextView is made visible; the WebView's visibility is not changed here.
     */
    public void setRecognizedText(String recognizedText) {
        textView.setText(recognizedText);
        textView.setVisibility(View.VISIBLE);
        hideProgress();
    }
    public void setRecognizedRichText(String recognizedText) {
        // The string is loaded as HTML with UTF-8 encoding; loadDataWithBaseURL accepts the markup
        // without the percent-encoding that loadData needs.
        richTextView.loadDataWithBaseURL("", recognizedText, "text/html", UTF8, "");
        richTextView.setVisibility(View.VISIBLE);
        hideProgress();
    }

    /**
     * Only updates the displayed language label; it does not start recognition again.
     */
    public void setLanguage(String language) {
        this.currentLanguageTextView.setText(language);
    }
}
