/*
 * Shows a single-choice list of the palette's colour names and stores the picked colour under
 * "defaultPenColor" in the default preferences, closing the dialog on the first pick.
 */
package com.renreria.mate.colors

import android.content.Context
import android.preference.PreferenceManager
import androidx.appcompat.app.AlertDialog
import com.renreria.mate.R

/**
 * The pen colour menu. From settings it picks the default pen colour, kept under
 * "defaultPenColor" in the default preferences.
 */
class ColorPaletteDialogManager(private val context: Context, private val type: PaletteDialogType) {

    enum class PaletteDialogType { TYPE_SETTINGS }

    fun showColorsMenu() {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        val colors = context.resources.getIntArray(R.array.pen_palette_colors)
        val names = context.resources.getStringArray(R.array.pen_palette_color_names)
        // The stored colour, or the first palette colour when none is stored, picks the checked
        // item; a stored colour no longer in the palette gives -1, so no item is checked.
        val checked = colors.indexOf(prefs.getInt("defaultPenColor", colors[0]))
        AlertDialog.Builder(context)
            .setTitle(R.string.settings_default_color_header)
            .setSingleChoiceItems(names, checked) { dialog: android.content.DialogInterface, which: Int ->
                prefs.edit().putInt("defaultPenColor", colors[which]).apply()
                dialog.dismiss()
            }
            .show()
    }
}
