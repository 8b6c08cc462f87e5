/*
 * Declares what the library screen asks of its host activity: opening notes, groups and previews,
 * creating notes and groups, settings and device screens, search, tags and dialogs. It also
 * restates the inherited login and export-as-text calls.
 */
package com.renreria.mate.listener

import android.os.Bundle
import android.view.View
import com.renreria.mate.enums.DialogType
import com.renreria.mate.recognition.ExportAsTextListener

/** What the library screen asks of its host activity, its toolbar included. */
interface LibraryControllerListener : BaseToolbarControllerListener, InkspaceLoginListener, ExportAsTextListener {
    fun startPreviewActivity(toBeAnimated: View, noteIndex: Int)
    fun addNewNote()
    fun addNewGroup()
    fun openGroupPreview(groupId: String)
    fun openAddNotesToGroup(groupId: String, isNewGroup: Boolean, isLibraryEmpty: Boolean)
    /**
     * Redeclared from InkspaceLoginListener with the same signature.
     */
    override fun onInkSpaceLoginRequested()
    fun onSettingsSelected()
    fun onDeviceSettingsRequested(hasPairedDevice: Boolean)
    fun onLiveModeRequested()
    fun onInkSpaceSettingsRequested()
    fun startTextSearchActivity(inGroups: Boolean)
    fun showTagManagerScreen()
    override fun onExportAsTextRequested(data: Bundle)
    fun onLibraryDialogRequest(dialogType: DialogType)
}
