/*
 * Wires a TextSearchActivityView to a TextSearchController, which reports back through the
 * listener methods here. A preview request opens PreviewActivity at the given position, a login
 * request runs performLogin, and cancel closes the screen. The controller writes its state into
 * the saved bundle and reads it back in initialize.
 */
package com.renreria.mate

import android.content.Intent
import android.os.Bundle
import com.renreria.mate.controller.TextSearchController
import com.renreria.mate.listener.AppRemoteOperationListener
import com.renreria.mate.listener.TextSearchControllerListener
import com.renreria.mate.view.TextSearchActivityView

/**
 * Searches the text recognised in the notes, in the cloud; in the notes of groups only when
 * "extraSearchInGroups". A found note opens in the preview.
 */
class TextSearchActivity : BaseActivity(), TextSearchControllerListener {

    private lateinit var controller: TextSearchController

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setOrientation()
        setContentView(R.layout.activity_text_search)
        controller = TextSearchController(findViewById<TextSearchActivityView>(R.id.text_search_view), this)
        // The flag is set before initialize, so the controller already has it when it starts.
        controller.setSearchInGroups(intent.getBooleanExtra("extraSearchInGroups", false))
        controller.initialize(savedInstanceState)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        controller.saveState(outState)
    }

    override fun onNotePreviewRequested(position: Int) {
        val showPreviewIntent = Intent(this, PreviewActivity::class.java)
        showPreviewIntent.putExtra("currentNotePosition", position)
        startActivity(showPreviewIntent)
    }

    override fun onInkSpaceLoginRequested() {
        // recreate builds the activity anew after login, so onCreate makes a fresh controller and
        // initialize receives the state saved in onSaveInstanceState.
        performLogin(AppRemoteOperationListener { recreate() })
    }

    override fun onCancel() {
        finish()
    }
}
