/*
 * A LinearLayout inflated from XML that looks up its child views in onFinishInflate. The
 * controller then routes the close, language and export clicks through delegateClickHandling.
 * While recognition runs, the controller shows progress, then sets plain text, HTML or an error.
 * Each of those setters calls hideProgress, so any result or error enables the picker and export
 * again.
 */
package com.renreria.mate.recognition

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.webkit.WebView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.annotation.StringRes
import com.renreria.mate.R

/**
 * Shows recognised text as plain text or HTML, with a language picker. While progress shows, the
 * picker and export are disabled.
 */
class ExportAsTextView(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {

    private lateinit var textView: TextView
    private lateinit var richTextView: WebView
    private lateinit var languageOption: View
    private lateinit var exportButton: View
    private lateinit var closeButton: View
    private lateinit var progress: ProgressBar
    private lateinit var currentLanguageTextView: TextView

    /**
     * The lateinit views are bound only here, so calling any other member before inflation
     * finishes throws.
     */
    override fun onFinishInflate() {
        super.onFinishInflate()
        closeButton = findViewById(R.id.btn_close)
        languageOption = findViewById(R.id.export_as_text_language_container)
        exportButton = findViewById(R.id.export_as_text_export_button)
        textView = findViewById(R.id.export_as_text_recognized_text)
        richTextView = findViewById(R.id.export_as_html)
        currentLanguageTextView = findViewById(R.id.export_as_text_language)
        progress = findViewById(R.id.export_as_text_progress)
    }

    /**
     * One listener gets all three clicks, so it must work out itself which view was clicked.
     */
    fun delegateClickHandling(clickListener: OnClickListener) {
        closeButton.setOnClickListener(clickListener)
        languageOption.setOnClickListener(clickListener)
        exportButton.setOnClickListener(clickListener)
    }

    fun hideProgress() {
        progress.visibility = View.GONE
        languageOption.isEnabled = true
        exportButton.isEnabled = true
    }

    fun showProgress() {
        progress.visibility = View.VISIBLE
        languageOption.isEnabled = false
        exportButton.isEnabled = false
    }

    /** Errors go into the same text view as results and replace them. */
    fun setErrorText(@StringRes errorText: Int) {
        textView.setText(errorText)
        textView.visibility = View.VISIBLE
        // Hiding the HTML view keeps the error from showing beside an earlier rich result.
        richTextView.visibility = View.GONE
        hideProgress()
    }

    /**
     * This reads back whatever the text view shows, which after setErrorText is the error message,
     * not recognised text.
     */
    var recognizedText: String?
        get() = textView.text?.toString()
        set(value) {
            textView.text = value
            textView.visibility = View.VISIBLE
            hideProgress()
        }

    /**
     * Holds the last HTML that was set, so the getter returns it without reading the WebView.
     */
    private var richText: String? = null

    var recognizedRichText: String?
        get() = richText
        set(value) {
            richText = value
            // A null value loads an empty page, with empty base and history URLs.
            richTextView.loadDataWithBaseURL("", value ?: "", "text/html", "UTF-8", "")
            richTextView.visibility = View.VISIBLE
            hideProgress()
        }

    var language: String?
        get() = currentLanguageTextView.text?.toString()
        set(value) {
            currentLanguageTextView.text = value
        }
}
