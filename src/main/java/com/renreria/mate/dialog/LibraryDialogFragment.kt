package com.renreria.mate.dialog

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.FrameLayout

import androidx.fragment.app.DialogFragment

import com.renreria.mate.R
import com.renreria.mate.controller.LoginController
import com.renreria.mate.controller.library.LibraryDialogFragmentController
import com.renreria.mate.enums.DialogType
import com.renreria.mate.listener.AppRemoteOperationListener
import com.renreria.mate.listener.LibraryControllerFragmentListener
import com.renreria.mate.view.LibraryDialogView
import com.renreria.nimbus.authentication.NimbusAuthenticator

/**
 * Library dialog fragment handling dialog
 * @see LibraryDialogView
 */
class LibraryDialogFragment : DialogFragment(), LibraryControllerFragmentListener {

    /**
     * Holds whichever dialog view is current, so the view can be swapped on a configuration change
     * while the fragment keeps returning the same root view.
     */
    private lateinit var frameLayout: FrameLayout
    private lateinit var dialogController: LibraryDialogFragmentController
    /**
     * Set only between onAttach and onDetach; outside that span the login calls below do nothing.
     */
    private var loginController: LoginController? = null

    /**
     * Interface used to handle dismiss of dialog
     */
    interface LibraryDialogDismissListener {
        /**
         * Callback to notify that dialog is dismissed
         * @param type type of dismissed dialog
         */
        fun onLibraryDialogDismissed(type: DialogType?)
    }

    override fun onResume() {
        super.onResume()
        // The window size is set here and not in onCreateView because the dialog's window is in
        // place and showing by onResume.
        setupWindow()
        dialogController.onResume()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        /* remove old view from container */
        val oldView = dialogController.dialogView
        frameLayout.removeAllViews()
        /* inflate view and replace it in the controller */
        val inflater = activity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as? LayoutInflater
        inflater?.let {
            // Inflated without a parent and then added to frameLayout in setupDialog.
            val version = it.inflate(R.layout.activity_library_dialog, null) as LibraryDialogView
            dialogController.dialogView = version
            setupDialog(version, oldView.viewPager.currentItem)
        }
        dialogController.onConfigurationChanged(newConfig)
        // Screen width and height change with the configuration, so the window size is worked out
        // again.
        setupWindow()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val context = requireContext()
        frameLayout = FrameLayout(context)
        val version = inflater.inflate(R.layout.activity_library_dialog, container, false) as LibraryDialogView
        /* dialog window without title */
        dialog?.window?.requestFeature(Window.FEATURE_NO_TITLE)
        dialogController = LibraryDialogFragmentController(
            version,
            this,
            viewLifecycleOwner.lifecycle
        )
        setupDialog(version)
        return frameLayout
    }

    /**
     * Initializes the dialog controller and adds the dialog view to the container
     * @param dialogView view to be shown in the dialog
     * @param position initial position for view pager
     */
    private fun setupDialog(dialogView: LibraryDialogView, position: Int = 0) {
        // Uses the type that newInstance put in this instance's arguments.
        dialog?.setCanceledOnTouchOutside(finishOnTouchOutside)
        dialogController.initializeDialog(type, position)
        frameLayout.addView(dialogView)
    }

    override fun onDialogDismissed() {
        /* If dialog is dismissed, return correct dialog code to be handled */
        when (type) {
            // Each of these types reports its own result code to the host activity; every other
            // type reports RESULT_OK.
            DialogType.WHATS_NEW -> activity?.setResult(3)
            DialogType.DATA_MIGRATION_REQUESTED -> activity?.setResult(4)
            DialogType.INK_SPACE_LOGIN -> activity?.setResult(5)
            else -> activity?.setResult(Activity.RESULT_OK)
        }
        dialog?.dismiss()
    }

    override fun onAccessoriesRequest() {
        val webPage = Uri.parse(getString(R.string.settings_accessories_url))
        followLink(webPage)
    }

    override fun onBambooPaperRequest() {
        val webPage = Uri.parse(getString(R.string.settings_other_apps_bamboo_paper_url))
        followLink(webPage)
    }

    override fun onInkSpaceAuthenticationRequest(isLogin: Boolean, onOperationCompleted: AppRemoteOperationListener) {
        // The listener is subscribed before login starts, so it is in place when the result is
        // resolved.
        subscribeForLogin(onOperationCompleted)
        loginController?.checkIsLoginAllowed {
            // Login starts only if checkIsLoginAllowed runs this block. The flag passed is the
            // inverse of isLogin.
            NimbusAuthenticator.login(this@LibraryDialogFragment, !isLogin)
        }
    }

    override fun onLoggedIn() {
        dialog?.dismiss()
    }

    override fun subscribeForLogin(onWhatsNewRemoteOperationCompleted: AppRemoteOperationListener) {
        loginController?.subscribeForLogin(onWhatsNewRemoteOperationCompleted)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Passes on the result of the authentication started from this fragment.
        loginController?.resolveAuthenticationResult(requestCode, resultCode)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        dialogController.saveState(outState)
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        dialogController.restoreState(savedInstanceState)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        loginController = LoginController(context, childFragmentManager)
    }

    override fun onDetach() {
        super.onDetach()
        loginController = null
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        (activity as? LibraryDialogDismissListener)?.onLibraryDialogDismissed(type)
    }

    /**
     * Opens the given link in a viewing activity
     * @param webPage link of interest
     */
    private fun followLink(webPage: Uri) {
        val intent = Intent(Intent.ACTION_VIEW, webPage)
        startActivity(intent)
    }

    /**
     * Sets up dialogs window width and height
     */
    private fun setupWindow() {
        val widthOutValue = TypedValue()
        resources.getValue(R.dimen.pair_new_device_dialog_width_percentage, widthOutValue, true)
        val widthFloat = widthOutValue.float
        val heightOutValue = TypedValue()
        resources.getValue(R.dimen.pair_new_device_dialog_height_percentage, heightOutValue, true)
        val heightFloat = heightOutValue.float
        val displayMetrics = resources.displayMetrics
        // The dimension resources are read as fractions of the screen, and adding 0.5 before
        // truncating rounds to the nearest pixel. For example, 1081 px at 0.5 gives 540.5 + 0.5,
        // which becomes 541.
        val screenWidth = (displayMetrics.widthPixels * widthFloat + 0.5f).toInt()
        val screenHeight = (displayMetrics.heightPixels * heightFloat + 0.5f).toInt()
        dialog?.window?.setLayout(screenWidth, screenHeight)
    }

    companion object {

        @JvmStatic
        fun newInstance(dialogType: DialogType): LibraryDialogFragment {
            // The type goes in the arguments, so each instance, also one the system recreates,
            // keeps its own.
            return LibraryDialogFragment().apply {
                arguments = Bundle().apply { putSerializable(TYPE_KEY, dialogType) }
            }
        }

        private const val TYPE_KEY = "type"
    }

    private val type: DialogType?
        get() = arguments?.getSerializable(TYPE_KEY) as DialogType?

    /* these dialogs can't be cancelled by tapping outside the dialog */
    private val finishOnTouchOutside: Boolean
        get() = !(type == DialogType.WHATS_NEW || type == DialogType.DATA_MIGRATION_REQUESTED || type == DialogType.WHATS_NEW_PROMO || type == DialogType.WHATS_NEW_SEMANTIC)
}
