/*
 * Hosts the EULA tabs and the acceptance footer. The privacy policy tab and checkbox appear only
 * when the device language is listed in eula_language_codes. ViewPager2 gets its pages from
 * EulaAdapter, and TabLayoutMediator takes the tab titles from the same adapter. The agree button
 * records acceptance and navigates onward. A locale-change receiver is registered in onViewCreated
 * and unregistered in onDestroyView.
 */
package com.renreria.mate.onboarding.eula

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.CompoundButton
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayoutMediator
import com.renreria.mate.onboarding.R
import com.renreria.mate.preferences.Preferences
import com.renreria.mate.preferences.analytics.FirebaseAnalyticsUtils

class EulaTabHostFragment : Fragment() {

    /**
     * Kept so onDestroyView can unregister the same instance it registered.
     */
    private var localeChangeReceiver: BroadcastReceiver? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_eula_tab_host, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val filter = IntentFilter(Intent.ACTION_LOCALE_CHANGED)
        // Any locale change restarts the whole process, so the documents reload in the new
        // language.
        localeChangeReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                restartAppForLocaleChanges()
            }
        }.also { context?.registerReceiver(it, filter) }

        //check if there is a pp translation for actual language
        val resources = resources
        val configuration = resources.configuration
        // Only the language part is compared. A locale of "de-AT" matches the entry "de".
        val locale = configuration.locale

        //check if there is a pp translation for actual language
        val eulaLanguageCodes = resources.getStringArray(R.array.eula_language_codes)
        // When the language is not listed, the privacy policy checkbox is hidden and the tab list
        // is built without the privacy policy page.
        val containsPrivacyPolicyTranslation = if (eulaLanguageCodes.contains(locale.language)) {
            true
        }
        else {
            val privacyPolicyCheckBox = requireView().findViewById<CheckBox>(R.id.privacyPolicyCheckBox)

            privacyPolicyCheckBox.visibility = View.GONE

            false
        }

        // childFragmentManager makes the page fragments belong to this fragment. The lifecycle
        // ties the adapter to this fragment.
        val termsAdapter = EulaAdapter(childFragmentManager, lifecycle, createTermsList(containsPrivacyPolicyTranslation))
        requireView().findViewById<ViewPager2>(R.id.termsOfUseViewPager).adapter = termsAdapter

        TabLayoutMediator(requireView().findViewById(R.id.termsOfUseTabLayout), requireView().findViewById(R.id.termsOfUseViewPager)) { tab, position ->
            tab.text = getString(termsAdapter.getTitleResForPosition(position))
        }.attach()

        // This call must run after the adapter is set. The ViewPager2 found here is the same one
        // the mediator uses.
        reduceDragSensitivity(requireView().findViewById(R.id.termsOfUseViewPager))

        initFooter()
    }

    /**
     * Unregistering here mirrors the registration in onViewCreated, so a recreated view does not
     * register a second receiver.
     */
    override fun onDestroyView() {
        localeChangeReceiver?.let { context?.unregisterReceiver(it) }
        localeChangeReceiver = null
        super.onDestroyView()
    }

    /**
     * makeRestartActivityTask builds an intent that clears the task and starts the launcher
     * activity. exit(0) then ends the current process, so the new start reads resources in the new
     * locale.
     */
    private fun restartAppForLocaleChanges() {
        val packageManager = context?.packageManager
        val packageName = context?.packageName
        val intent = Intent.makeRestartActivityTask(packageName?.let { packageManager?.getLaunchIntentForPackage(it) }?.component)
        context?.startActivity(intent)
        Runtime.getRuntime().exit(0)
    }

    /**
     * Wires up the footer. The agree button starts disabled and is enabled only while the terms
     * checkbox is checked. The privacy checkbox writes its state to preferences immediately,
     * independently of the agree button.
     */
    private fun initFooter() {
        // First accept EULA
        requireView().findViewById<Button>(R.id.agreeButton).setOnClickListener(object: View.OnClickListener{
            override fun onClick(v: View?) {
                // Acceptance is stored before navigating, so the next screen already sees it.
                val preferences = Preferences.getAppPreferences(context)
                preferences.setOnEulaAccepted(true)
                findNavController().navigate(R.id.to_introduction_action)
                // getInstance may return null, in which case no analytics event is sent.
                FirebaseAnalyticsUtils.getInstance(requireContext())?.makeTermsAcceptedAnalyticsEvent()
            }
        })

        val preferences = Preferences.getAppPreferences(requireContext())
        //Onboarding completed and EULA accepted -> hide the footer
        if(preferences.isOnBoardingCompleted && preferences.isEulaAccepted){
            requireView().findViewById<View>(R.id.footerLayout).visibility = View.GONE
        }

        requireView().findViewById<CheckBox>(R.id.privacyPolicyCheckBox).setOnCheckedChangeListener(object :
            CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                Preferences.getAppPreferences(context).isPrivacyPolicyAccepted = isChecked
            }
        })

        requireView().findViewById<CheckBox>(R.id.termsCheckBox).setOnCheckedChangeListener(object :
            CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                requireView().findViewById<Button>(R.id.agreeButton).isEnabled = isChecked
            }
        })

        // This runs after the listener is attached. Only a later check of termsCheckBox enables
        // the button.
        requireView().findViewById<Button>(R.id.agreeButton).isEnabled = false
    }

    /**
     * The privacy policy comes first when it is present. For example, true gives [PRIVACY_POLICY,
     * TERMS_OF_USE], while false gives [TERMS_OF_USE].
     */
    private fun createTermsList(containsPrivacyPolicyTranslation: Boolean): List<EulaType> {
        return if (containsPrivacyPolicyTranslation) {
            listOf(EulaType.PRIVACY_POLICY, EulaType.TERMS_OF_USE)
        }
        else {
            listOf(EulaType.TERMS_OF_USE)
        }
    }

    /**
     * Reaches ViewPager2's internal RecyclerView by reflection and triples its touch slop. With a
     * slop of 8 px, a drag must now move 24 px before paging starts, which leaves horizontal
     * scrolling inside the WebView easier to perform. getDeclaredField throws if the library's
     * private field names differ.
     */
    private fun reduceDragSensitivity(viewPager2: ViewPager2) {
        val recyclerViewField = ViewPager2::class.java.getDeclaredField("mRecyclerView")
        recyclerViewField.isAccessible = true
        val recyclerView = recyclerViewField.get(viewPager2) as RecyclerView

        val touchSlopFiled = RecyclerView::class.java.getDeclaredField("mTouchSlop")
        touchSlopFiled.isAccessible = true
        val touchSlop = touchSlopFiled.get(recyclerView) as Int
        touchSlopFiled.set(recyclerView, touchSlop * 3)
    }
}
