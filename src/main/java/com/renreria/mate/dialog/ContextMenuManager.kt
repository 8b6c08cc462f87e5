/*
 * Builds and shows four kinds of context menu (toast, overflow, export, tags) for a BaseActivity,
 * and hands the actual display to ContextMenuHelper. A caller gets a Builder from create(type),
 * sets the values that type needs, then calls show(), which records the builder and routes to one
 * private method per type. A FragmentManager is kept only when the isTablet resource is false, and
 * its presence picks the bottom-sheet or fragment path for the tag and export menus.
 * onConfigurationChanged dismisses a showing menu and sets restoreContextMenu; the dismiss or
 * cancel listener then replays the last builder on the anchor's next pre-draw.
 */
package com.renreria.mate.dialog

import android.content.Context
import android.content.DialogInterface
import android.graphics.Rect
import android.view.View
import android.view.ViewTreeObserver
import androidx.annotation.IntDef
import androidx.annotation.StyleRes
import androidx.fragment.app.FragmentManager
import com.renreria.mate.BaseActivity
import com.renreria.mate.R
import com.renreria.mate.cloud.manager.Note
import com.renreria.mate.controller.library.itemManupulator.BaseItemManipulator
import com.renreria.nimbus.authentication.NimbusAuthenticator

class ContextMenuManager private constructor(activity: BaseActivity) {

    @Retention(AnnotationRetention.SOURCE)
    @IntDef(value = [MENU_TYPE_TOAST, MENU_TYPE_OVERFLOW, MENU_TYPE_EXPORT, MENU_TYPE_TAGS])
    annotation class MenuType

    /**
     * Which setters are required depends on type: toast reads the anchor view and view rect, tags
     * reads the anchor view, selected notes and click delegate, and overflow and export read the
     * anchor view; reading an unset lateinit field in show() throws
     * UninitializedPropertyAccessException.
     */
    inner class Builder(@MenuType internal var type: Int) {

        private lateinit var anchorView: View

        private lateinit var viewRect: Rect

        /**
         * Passed to ListMenuFactory.getMenuData by the toast and overflow menus; stays 0 unless
         * setMenuArray is called.
         */
        private var arr: Int = 0

        internal var onClickListener: View.OnClickListener? = null

        /**
         * Only forwarded to the tag menu; -1 unless setItemsCount is called.
         */
        private var itemsCount: Int = -1

        private var itemManipulator: BaseItemManipulator? = null

        private lateinit var selectedNotes: List<Note>

        private lateinit var clickDelegate: TagDialogClickDelegate

        internal var style: Int = 0

        private var singleItem: Boolean = false

        fun setAnchorView(anchorView: View): Builder {
            this.anchorView = anchorView
            return this@Builder
        }

        fun setViewRect(viewRect: Rect): Builder {
            this.viewRect = viewRect
            return this@Builder
        }

        fun setMenuArray(arr: Int): Builder {
            this.arr = arr
            return this@Builder
        }

        fun setOnClickListener(onClickListener: View.OnClickListener): Builder {
            this.onClickListener = onClickListener
            return this@Builder
        }

        fun setItemsCount(itemsCount: Int): Builder {
            this.itemsCount = itemsCount
            return this@Builder
        }

        fun setItemManipulator(itemManipulator: BaseItemManipulator): Builder {
            this.itemManipulator = itemManipulator
            return this@Builder
        }

        fun setSelectedNotes(selectedNotes: List<Note>): Builder {
            this.selectedNotes = selectedNotes
            return this@Builder
        }

        fun setClickDelegate(clickDelegate: TagDialogClickDelegate): Builder {
            this.clickDelegate = clickDelegate
            return this@Builder
        }

        fun setStyle(style: Int): Builder {
            this.style = style
            return this@Builder
        }

        fun setSingleItem(singleItem: Boolean): Builder {
            this.singleItem = singleItem
            return this@Builder
        }

        /**
         * Saving this builder as dialogBuilder first lets restoreMenu replay exactly these
         * settings after a configuration change; a type outside the four constants shows nothing.
         */
        fun show() {
            dialogBuilder = this@Builder
            when (type) {
                MENU_TYPE_TOAST -> showToast(arr, anchorView, viewRect, style)
                MENU_TYPE_OVERFLOW -> createOverflowMenu(anchorView, onClickListener, itemManipulator, arr, style)
                MENU_TYPE_EXPORT -> createOverflowExportMenu(anchorView, onClickListener, style, singleItem)
                MENU_TYPE_TAGS -> createTagMenu(anchorView, selectedNotes, itemsCount, clickDelegate)
            }
        }
    }

    /**
     * Only the overflow menu stores its data here, so enableOverflowItems does nothing until an
     * overflow menu has been created.
     */
    private var menuData: MenuData<MenuItemData>? = null

    private val context: Context = activity

    private val contextMenuHelper: ContextMenuHelper

    private var fragmentManager: FragmentManager? = null

    @ContextMenuManager.MenuType
    var menuShown: Int = 0

    private var dialogBuilder: Builder? = null

    @Volatile
    private var restoreContextMenu: Boolean = false

    init {
        contextMenuHelper = ContextMenuHelper(context)

        // Despite its name, this value is the isTablet resource; fragmentManager stays null when
        // it is true, and that null selects the anchored variants of the tag and export menus.
        val currentOrientation = context.resources.getBoolean(R.bool.isTablet)
        if (!currentOrientation) {
            this.fragmentManager = activity.supportFragmentManager
        }
    }

    fun create(@MenuType type: Int): Builder {
        return Builder(type)
    }

    /**
     * Only acts while a menu dialog is showing; the flag it sets is read by the dismiss and cancel
     * listeners registered by the create methods.
     */
    fun onConfigurationChanged() {
        if (contextMenuHelper.isContextMenuDialogShowing) {
            contextMenuHelper.dismissContextMenuDialog()
            restoreContextMenu = true
        }
    }

    fun setAnchoredDialog(dialog: AnchoredDialog) {
        contextMenuHelper.setAnchoredDialog(dialog)
    }

    fun dismissContextMenuDialog() {
        contextMenuHelper.dismissContextMenuDialog()
    }

    // Toast Menu
    private fun showToast(arr: Int, anchorView: View, viewRect: Rect, themeId: Int) {
        val menuData = ListMenuFactory.getMenuData(context, arr)
        // The caller's Rect is changed in place: its right edge becomes the anchor's left plus the
        // side padding, so an anchor at left 100 px with 16 px padding gives right 116.
        viewRect.right = anchorView.left + context.resources.getDimensionPixelSize(R.dimen.overflow_menu_side_padding)
        contextMenuHelper.showMenu(anchorView, viewRect, menuData, themeId)
    }

    // Tag Menu
    private fun createTagMenu(anchorView: View, selectedNotes: List<Note>, itemsCount: Int, clickDelegate: TagDialogClickDelegate) {
        // Only the tag menu registers a cancel listener as well; the overflow and export menus
        // register a dismiss listener alone.
        contextMenuHelper.setOnDismissListener(getOnOverFlowDismissListener(anchorView))
        contextMenuHelper.setOnCancelListener(getOnOverFlowCancelListener(anchorView))

        if (fragmentManager != null) {
            contextMenuHelper.showTagMenuBottomSheet(selectedNotes, itemsCount, clickDelegate)
        } else {
            contextMenuHelper.showTagMenu(anchorView, selectedNotes, itemsCount, clickDelegate)
        }

        // Recording the type after showing is what lets restoreMenu decide to replay this menu.
        this.menuShown = MENU_TYPE_TAGS
    }

    // Overflow Menus
    private fun createOverflowMenu(anchorView: View, onClickListener: View.OnClickListener?, itemManipulator: BaseItemManipulator?, arr: Int, @StyleRes themeId: Int) {
        menuData = ListMenuFactory.getMenuData(context, arr)

        if (itemManipulator != null) {
            val itemCount = itemManipulator.itemCount
            // A count of -1 or less skips the enable pass, so the items keep the state
            // ListMenuFactory gave them.
            if (itemCount > -1) {
                enableOverflowItems(itemManipulator, itemCount)
            }
        }

        contextMenuHelper.setOnClickListener(onClickListener)
        contextMenuHelper.setOnDismissListener(getOnOverFlowDismissListener(anchorView))
        contextMenuHelper.showMenu(anchorView, menuData, themeId)

        this.menuShown = MENU_TYPE_OVERFLOW
    }

    private fun createOverflowExportMenu(anchorView: View, onClickListener: View.OnClickListener?, @StyleRes themeId: Int, isSingleNoteSelected: Boolean) {
        val menuData = ListMenuFactory.getExportMenuData(context, R.array.export_menus, R.array.export_menus_sections)
        // Index 3 requires at least four sections in the export data; the video item is disabled
        // only when a user is logged in and more than one note is selected, so a single note or no
        // logged user leaves it enabled.
        menuData[3].getDataFor(R.id.library_overflow_menu_export_as_video).disableItem = NimbusAuthenticator.hasLoggedUser && !isSingleNoteSelected

        contextMenuHelper.setOnClickListener(onClickListener)
        contextMenuHelper.setOnDismissListener(getOnOverFlowDismissListener(anchorView))
        if (fragmentManager != null) {
            contextMenuHelper.showExportMenu(fragmentManager!!, menuData, themeId)
        } else {
            contextMenuHelper.showExportMenu(anchorView, menuData, themeId)
        }

        this.menuShown = MENU_TYPE_EXPORT
    }

    /**
     * Mirrors the dismiss listener: with a restore pending it replays the menu once and clears the
     * flag, otherwise it resets menuShown to MENU_TYPE_TOAST, which restoreMenu treats as nothing
     * to replay.
     */
    private fun getOnOverFlowCancelListener(anchorView: View): DialogInterface.OnCancelListener {
        return DialogInterface.OnCancelListener {
            if (restoreContextMenu) {
                //Restore the menus, if created after configuration change
                restoreMenu(anchorView)
                restoreContextMenu = false
            } else {
                menuShown = MENU_TYPE_TOAST
            }
        }
    }

    private fun getOnOverFlowDismissListener(anchorView: View): DialogInterface.OnDismissListener {
        return DialogInterface.OnDismissListener {
            if (restoreContextMenu) {
                //Restore the menus, if created after configuration change
                restoreMenu(anchorView)
                restoreContextMenu = false
            } else {
                menuShown = MENU_TYPE_TOAST
            }
        }
    }

    /**
     * Every item except settings and tutorials takes findEnable, which in selection mode means at
     * least one selected position and otherwise itemsCount > 0. Overrides follow: select is
     * disabled for itemsCount <= 1, merge is disabled with exactly one selection, and select-all
     * is always enabled. Example: selection mode, one selected, 5 items gives findEnable true and
     * merge disabled.
     */
    fun enableOverflowItems(itemManipulator: BaseItemManipulator, itemsCount: Int) {
        menuData?.let { menuData ->

            val itemsSize = menuData.itemCount

            if (itemsSize == 0) {
                return
            }

            val isItemSelected = itemManipulator.selectedPositions.size
            var findEnable = if (itemManipulator.isSelectionMode) {
                isItemSelected > 0
            } else {
                itemsCount > 0
            }

            for (i in 0 until itemsSize) {
                val data = menuData.getDataAt(i)
                if (data.viewId != R.id.library_overflow_menu_settings && data.viewId != R.id.library_overflow_menu_tutorials) {
                    data.enabled = findEnable
                }

                if (findEnable && data.viewId == R.id.library_overflow_menu_select && itemsCount <= 1) {
                    data.enabled = false
                } else if (findEnable && data.viewId == R.id.library_selection_overflow_menu_merge && isItemSelected == 1) {
                    data.enabled = false
                } else if (data.viewId == R.id.library_selection_overflow_menu_select_all) {
                    data.enabled = true
                }
            }
        }
    }

    /**
     * The listener removes itself on the first pre-draw after the new layout, so it fires once;
     * returning false cancels that one draw pass, and only overflow, export and tag menus are
     * replayed.
     */
    private fun restoreMenu(anchorView: View) {
        anchorView.viewTreeObserver
            .addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
                override fun onPreDraw(): Boolean {
                    anchorView.viewTreeObserver.removeOnPreDrawListener(this)
                    if (menuShown == MENU_TYPE_OVERFLOW || menuShown == MENU_TYPE_EXPORT || menuShown == MENU_TYPE_TAGS) {
                        dialogBuilder!!.show()
                    }
                    return false
                }
            })
    }

    companion object {

        /**
         * MENU_TYPE_TOAST also serves as the idle state that menuShown starts with and returns to
         * when a menu closes normally.
         */
        const val MENU_TYPE_TOAST: Int = 0
        const val MENU_TYPE_OVERFLOW: Int = 1
        const val MENU_TYPE_EXPORT: Int = 2
        const val MENU_TYPE_TAGS: Int = 3

        @JvmStatic
        fun newInstance(activity: BaseActivity): ContextMenuManager {
            return ContextMenuManager(activity)
        }
    }
}
