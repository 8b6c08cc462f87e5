/*
 * Sets the title of an AlertDialog to the montblanc medium font when the build flavor name
 * contains "montblanc", and does nothing otherwise.
 */
package com.renreria.mate.uicommon.alertdialog.extensions

import android.annotation.SuppressLint
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.res.ResourcesCompat
import com.renreria.mate.uicommon.BuildConfig
import com.renreria.mate.uicommon.R

@SuppressLint("PrivateResource")
fun AlertDialog.applyTitleFontStyle() {
    //Apply specific font just in montblanc flavour
    if(BuildConfig.FLAVOR.contains(MONTBLANC_FLAVOR_NAME)) {
        // The title view is found through an id name looked up at run time; getIdentifier returns
        // 0 when no such id exists.
        val alertTitleId = context.resources.getIdentifier(
            "alertTitle",
            "id",
            context.packageName
        )

        val typeface = ResourcesCompat.getFont(context, R.font.montblanc_medium)

        // When the id is 0 or no title view is found, the dialog is left unchanged.
        if (alertTitleId > 0) {
            val titleTextView = findViewById<TextView>(alertTitleId)
            titleTextView?.apply {
                this.typeface = typeface
            }
        }
    }
}

private const val MONTBLANC_FLAVOR_NAME = "montblanc"
