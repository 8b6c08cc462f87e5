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
         * These are held in the companion, so all instances share them. The latest newInstance
         * call decides what any instance shows when its view is next created.
         */
        private var inAppMessageTitle: String? = ""
        private var inAppMessageText: String? = ""

        @JvmStatic fun newInstance(inAppTitle: String? = null, inAppText: String? = null): InAppMessageDialogFragment {

            inAppMessageTitle = inAppTitle
            inAppMessageText = inAppText

            return InAppMessageDialogFragment()
        }

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        val view = inflater.inflate(R.layout.inapp_message_dialog, container, false)

        return view
    }

    /**
     * The window is sized here because the dialog window exists by onStart. Tablets get 60% × 55%
     * of the screen and other devices 90% × 75%. For example, a screen 1080 px wide gives 648 px
     * or 972 px.
     */
    override fun onStart() {

        super.onStart()

        val ctx = context
        val rs = ctx?.resources

        when {
            rs != null && rs.getBoolean(R.bool.isTablet) -> {
                val width = (this.resources.displayMetrics.widthPixels * 0.6).toInt()
                val height = (this.resources.displayMetrics.heightPixels * 0.55).toInt()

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
            // A null title from newInstance's default leaves the TextView empty.
            text = inAppMessageTitle
        }

        requireView().findViewById<TextView>(R.id.inapp_message_dialog_text).apply {
            text = inAppMessageText
        }

        requireView().findViewById<ImageView>(R.id.inapp_message_dialog_image).apply {
            setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.img_in_app_messages))
        }

        requireView().findViewById<Button>(R.id.inapp_message_dialog_button_positive).apply {
            setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    dialog?.dismiss()
                }
            })
        }
    }

}
