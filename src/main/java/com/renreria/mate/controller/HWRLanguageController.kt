/*
 * Lets the user pick a handwriting-recognition export language from a list shown in an
 * HWRExportLanguageListView, and reports each choice to a Listener and to analytics. The starting
 * language comes from the options Bundle, or else from account preferences through
 * getExportLanguage. requestLanguage then binds the adapter to the view and registers this
 * controller as its click listener. The inner adapter moves the chosen language to the top of the
 * list and tracks the highlighted row by position. Tapping the highlighted row again clears the
 * highlight and falls back to "en_US".
 */
package com.renreria.mate.controller

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.TextView
import com.renreria.mate.R
import com.renreria.mate.cloud.hwr.HWRLanguage
import com.renreria.mate.preferences.analytics.FirebaseAnalyticsUtils
import com.renreria.mate.view.search.HWRExportLanguageListView

class HWRLanguageController(private val listener: HWRLanguageController.Listener, private var languageListView: HWRExportLanguageListView) : HWRRequestController(), AdapterView.OnItemClickListener {
    interface Listener {
        fun onConnectionError()
        fun onExportLanguageSelected(languageKey: String)
        fun onLanguageSelected(languageKey: String)
    }

    /**
     * This is resolved from whichever view is set at first access, so a view swapped in later
     * through setLanguageListView does not change it.
     */
    override val context: Context by lazy {
        languageListView.context
    }
    override val request: Runnable = Runnable { }

    /**
     * These are copied into a new array, so the adapter gets its own set of keys to resolve.
     */
    private val languages: Array<String> = java.util.ArrayList<String>().apply {
        addAll(HWRLanguage.TEXT_RECOGNITION_LANGUAGES)
    }.toTypedArray()
    /**
     * Holds the current language key. The value "en_US" stands for the state with no highlighted
     * row, in both requestLanguage and onItemClick.
     */
    private var selectedLanguage: String

    /**
     * The adapter is built once and kept, so the reordering done by setSelectedPosition stays in
     * place for later requestLanguage calls on this controller.
     */
    private val adapter: HWRLanguageAdapter by lazy {
        HWRLanguageAdapter(languages)
    }
    private val firebaseAnalyticsUtils: FirebaseAnalyticsUtils? by lazy {
        FirebaseAnalyticsUtils.getInstance(context)
    }

    /**
     * Gives selectedLanguage the stored preference right away, so it holds a value even if setup
     * is never called.
     */
    init {
        selectedLanguage = getExportLanguage(null).key
    }

    /**
     * A "selectedLanguage" string in the Bundle overrides the preference. A null Bundle or a
     * missing key falls back to account preferences, as in init.
     */
    fun setup(options: Bundle?) {
        selectedLanguage = getExportLanguage(options?.getString("selectedLanguage")).key
        setShowDialogOnError(true)
    }

    fun requestLanguage() {
        // "en_US" is not moved or highlighted. Any other key ends up at position 0 with that row
        // highlighted.
        if (selectedLanguage != "en_US") adapter.setSelectedPosition(selectedLanguage)
        languageListView.run {
            hideProgressIndicator()
            setLanguageAdapter(adapter)
            setListOnItemClickListener(this@HWRLanguageController)
        }
        // This resets the base class retry counter, since the list is shown without any server
        // round trip.
        setRequestHandled()
    }

    /**
     * Only the reference changes. requestLanguage must be called again to attach the adapter and
     * the click listener to the new view.
     */
    fun setLanguageListView(languageView: HWRExportLanguageListView) {
        languageListView = languageView
    }

    override fun onRepeatableError() {
        listener.onConnectionError()
    }

    override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
        // Selection toggles. For example, tapping row 2 while row 2 is highlighted sets the
        // position to -1 and selects "en_US". Tapping row 3 instead highlights row 3 and selects
        // its key.
        selectedLanguage = if (position == adapter.selectedPosition) {
            adapter.selectedPosition = -1
            adapter.notifyDataSetChanged()
            "en_US"
        } else {
            adapter.selectedPosition = position
            adapter.notifyDataSetChanged()
            adapter.getItem(position).key
        }

        firebaseAnalyticsUtils?.makeScreenChangeAnalyticsEvent("ExportLanguage")
        firebaseAnalyticsUtils?.makeChangeExportLanguageAnalyticsEvent("ExportLanguage", selectedLanguage)

        // Clicks are reported only through onLanguageSelected. onExportLanguageSelected is not
        // called here.
        listener.onLanguageSelected(selectedLanguage)
    }

    /**
     * Adapts HWRLanguage objects resolved from keys. selectedPosition -1 means that no row is
     * activated.
     */
    inner class HWRLanguageAdapter(languages: Array<String>?) : BaseAdapter() {
        private val languages: MutableList<HWRLanguage>

        var selectedPosition = -1
            set(position) {
                field = position
            }
            get() = field
        /**
         * This is the index of "en_US" at construction, or -1 if absent. It is not updated when
         * setSelectedPosition reorders the list.
         */
        val defaultLangPostition: Int

        override fun getCount(): Int {
            return languages.size
        }

        override fun getItem(position: Int): HWRLanguage {
            return languages[position]
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        /**
         * Recycled rows keep their TextView in a tag keyed by the text view id, so findViewById
         * runs only on fresh inflation. The activated state marks the highlighted row.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val hwrLanguage: HWRLanguage = getItem(position)
            var view = convertView
            var tv: TextView
            if (convertView == null) {
                val inflater = parent.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                view = inflater.inflate(R.layout.list_item_settings, parent, false)
                tv = view.findViewById<View>(R.id.settings_list_item_text) as TextView
                view.setTag(R.id.settings_list_item_text, tv)
            } else tv = view!!.getTag(R.id.settings_list_item_text) as TextView
            tv.text = hwrLanguage.displayedName
            view!!.isActivated = selectedPosition == position
            return view
        }

        /**
         * A non-null key is removed and reinserted at index 0, so the scan that follows normally
         * finds it at 0. A null key causes no reordering. If no key matches, selectedPosition
         * keeps its previous value.
         */
        fun setSelectedPosition(languageKey: String?) {
            if (languageKey != null) {
                val selectedLanguage = HWRLanguage.getLanguageForKey(languageKey)
                languages.remove(selectedLanguage)
                languages.add(0, selectedLanguage)
            }
            for (i in 0 until count) {
                if (getItem(i).key == languageKey) {
                    selectedPosition = i
                    break
                }
            }
        }

        init {
            this.languages = HWRLanguage.getLanguagesForKeys(
                    languages ?: HWRLanguage.TEXT_RECOGNITION_LANGUAGES)
            var k = -1

            for (i in this.languages.indices) {
                val language = this.languages[i]
                if (language.key == "en_US") {
                    k = i
                    break
                }
            }

            defaultLangPostition = k
        }
    }
}
