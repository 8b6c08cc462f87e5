/*
 * Shows one EULA document in a WebView, loading the path held by the EulaType passed in through
 * its arguments.
 */
package com.renreria.mate.onboarding.eula

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.fragment.app.Fragment
import com.renreria.mate.onboarding.R

class EulaFragment : Fragment() {

    companion object {
        const val TAG = "TermsAndConditionsFragment"
        const val EULA_TYPE_ARG = "EulaType"

        /**
         * The type goes into the arguments bundle, which the framework restores when it recreates
         * the fragment, so the page survives recreation.
         */
        fun newInstance(eulaType: EulaType): EulaFragment {
            val fragment = EulaFragment()
            val args = Bundle()
            args.putSerializable(EULA_TYPE_ARG, eulaType)
            fragment.arguments = args

            return fragment
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_eula, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // If the argument is missing or is not an EulaType, the cast yields null and the WebView
        // stays empty.
        val eulaType = arguments?.getSerializable(EULA_TYPE_ARG) as? EulaType

        eulaType?.let {
            val termsOfUseWebView = requireView().findViewById<WebView>(R.id.termsOfUseWebView)
            // The string resource holds a URL or path, and that value is passed straight to
            // loadUrl.
            val path = requireContext().getString(eulaType.contentPathRes)

            termsOfUseWebView.loadUrl(path)
        }
    }


}
