package com.renreria.mate.dialog

import android.content.Context
import android.content.DialogInterface
import android.graphics.Rect
import android.view.View

import com.renreria.mate.R
import com.renreria.mate.preferences.AppPreferences
import com.renreria.mate.preferences.Preferences
import com.renreria.mate.view.PreviewView

/**
 * Class, handling preview hint functionality
 * Fetches with which hint dialog should start from preference and shows following dialogs each after other
 * Dismissing a hint stores the next hint in the preference and shows it
 * @param context context
 * @param previewView view containing the anchors of the hints
 * @property previewView view containing the anchors of the hints
 * @constructor
 */
class PreviewHintManager(private val context: Context, private val previewView: PreviewView) {
    private val appPreferences: AppPreferences = Preferences.getAppPreferences(context)
    var hasInkToAction: Boolean = false

    /**
     * Main method to be called when requesting to show hints
     * It takes preference for the hint that is supposed to be shown now and shows it correspondingly
     */
    fun checkForHints() {
        // HINT_NONE or any unknown stored value shows nothing, which ends the chain.
        when (appPreferences.previewHintShown) {
            HINT_SPLIT -> showHintDialog(R.array.preview_hint_split, previewView.overflowButton)
            HINT_SEMANTIC_INK -> showHintDialog(
                R.array.preview_hint_semantic_ink,
                previewView.overflowButton.right,
                previewView.semanticOverflowButton.bottom + previewView.semanticOverflowButton.height / 2
            )
            // If the flag is false, the preference stays HINT_INK_TO_ACTION, so the hint can
            // appear on a later call once the flag is true.
            HINT_INK_TO_ACTION -> if (hasInkToAction) {
                showHintDialog(
                    R.array.preview_hint_ita,
                    previewView.inkToActionButton.left - previewView.inkToActionButton.width * 2,
                    previewView.inkToActionButton.bottom + previewView.inkToActionButton.height / 2
                )
            }
        }
    }

    /**
     * Shows hint dialog for view as anchor
     * @param arr id of array from which data should be fetched
     * @param anchorView anchor view for the dialog
     */
    private fun showHintDialog(arr: Int, anchorView: View) {
        val dataSource = ListMenuFactory.getMenuData(context, arr)
        val location = getViewRect()
        getHintMenuHelper().showMenu(anchorView, location, dataSource, R.style.ContextMenu_Hint)
    }

    /**
     * Shows hint dialog for custom offset
     * @param arr id of array from which data should be fetched
     * @param x x offset position of the dialog
     * @param y y offset position of the dialog
     */
    private fun showHintDialog(arr: Int, x: Int, y: Int) {
        val dataSource = ListMenuFactory.getMenuData(context, arr)
        val location = getViewRect()
        getHintMenuHelper().showMenu(x, y, location, dataSource, R.style.ContextMenu_Hint)
    }

    /**
     * @return rect of the view
     */
    private fun getViewRect(): Rect {
        // left, top, right and bottom are in the parent's coordinates, so the rect is the
        // preview's bounds within its parent.
        return Rect(previewView.left, previewView.top, previewView.right, previewView.bottom)
    }

    /**
     * @return helper for showing menu with custom dismiss listener
     */
    private fun getHintMenuHelper(): ContextMenuHelper {
        // A new helper is made for each hint, so each shown hint gets its own dismiss listener.
        val menuHelper = ContextMenuHelper(context)
        menuHelper.setOnDismissListener(getOnHintDismissListener())
        return menuHelper
    }

    /**
     * @return return new OnDismissListener
     */
    private fun getOnHintDismissListener(): DialogInterface.OnDismissListener {
        return DialogInterface.OnDismissListener {
            handleHintDismissed()
        }
    }

    /**
     * checks next shown hint by preference and check for hint showing
     */
    private fun handleHintDismissed() {
        val nextShownHint = getNextShownHint()
        // The next hint must be stored before checkForHints runs; otherwise the dismissed hint
        // would be shown again.
        appPreferences.previewHintShown = nextShownHint
        checkForHints()
    }

    /**
     * @return calculated hint shown preference based on previous state
     */
    private fun getNextShownHint(): Int {
        var nextShownHint = HINT_NONE
        when (appPreferences.previewHintShown) {
            HINT_SPLIT -> nextShownHint = HINT_SEMANTIC_INK
            // HINT_INK_TO_ACTION and any other value lead to HINT_NONE, so the sequence runs
            // split, then semantic ink, then ink-to-action, then stops.
            HINT_SEMANTIC_INK -> nextShownHint = HINT_INK_TO_ACTION
        }
        return nextShownHint
    }

    companion object {
        /**
         * These values are stored in preferences, so changing one changes how a stored value is
         * read.
         */
        const val HINT_NONE = 0
        const val HINT_SPLIT = 1
        const val HINT_SEMANTIC_INK = 2
        const val HINT_INK_TO_ACTION = 3
    }
}
