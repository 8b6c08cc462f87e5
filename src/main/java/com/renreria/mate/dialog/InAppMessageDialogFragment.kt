/*
 * Shows a dialog with a title, a message, a fixed image and one button that dismisses it.
 * newInstance stores the two strings in the arguments bundle. onCreateView inflates the layout,
 * onViewCreated fills the views from those arguments, and onStart, which runs after the view
 * exists, sizes the dialog window to a fraction of the screen.
 */
package com.renreria.mate.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import com.renreria.mate.R

/**
 * Dialog showing an in-app message with a title, a text and an image.
 * Stored in a DialogFragment
 */
class InAppMessageDialogFragment : DialogFragment() {

    companion object {

        /**
         * Argument keys. Each instance keeps its own title and text in its arguments, which also
         * survive the fragment's recreation.
         */
        private const val inAppMessageTitle = "inAppMessageTitle"
        private const val inAppMessageText = "inAppMessageText"

        /**
         * Both strings default to null, and a null value leaves the matching TextView empty.
         */
        @JvmStatic fun newInstance(inAppTitle: String? = null, inAppText: String? = null): InAppMessageDialogFragment {

            return InAppMessageDialogFragment().apply {
                arguments = Bundle().apply {
                    putString(inAppMessageTitle, inAppTitle)
                    putString(inAppMessageText, inAppText)
                }
            }
        }

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        val view = inflater.inflate(R.layout.inapp_message_dialog, container, false)

        return view
    }

    override fun onStart() {

        super.onStart()

        val ctx = context
        val rs = ctx?.resources

        // Tablets get 60% by 55% of the screen, for example 1600x2560 px gives 960x1408, and other
        // devices get 90% by 75%, for example 1080x2400 gives 972x1800; toInt truncates any
        // fraction.
        when {
            rs != null && rs.getBoolean(R.bool.isTablet) -> {
                val width = (this.resources.displayMetrics.widthPixels * 0.6).toInt()
                val height = (this.resources.displayMetrics.heightPixels * 0.55).toInt()

                // Nothing is resized if the dialog or its window is null.
                dialog?.window?.setLayout(width, height)
            }
            else -> {
                val width = (this.resources.displayMetrics.widthPixels * 0.9).toInt()
                val height = (this.resources.displayMetrics.heightPixels * 0.75).toInt()

                dialog?.window?.setLayout(width, height)
            }
        }

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<TextView>(R.id.inapp_message_dialog_title).apply {
            // If the arguments bundle is absent, the safe call yields null and the title stays
            // empty; the text below behaves the same way.
            text = arguments?.getString(inAppMessageTitle)
        }

        requireView().findViewById<TextView>(R.id.inapp_message_dialog_text).apply {
            text = arguments?.getString(inAppMessageText)
        }

        requireView().findViewById<ImageView>(R.id.inapp_message_dialog_image).apply {
            setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.img_in_app_messages))
        }

        requireView().findViewById<Button>(R.id.inapp_message_dialog_button_positive).apply {
            setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // Closes the dialog without reporting which button was used to any caller.
                    dialog?.dismiss()
                }
            })
        }
    }

}
