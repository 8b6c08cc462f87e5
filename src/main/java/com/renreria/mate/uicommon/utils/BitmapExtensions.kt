package com.renreria.mate.uicommon.utils

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix

/** This bitmap turned clockwise by degrees; the bitmap itself when degrees is 0. */
fun Bitmap.rotate(degrees: Float): Bitmap {
    if (degrees == 0F) return this
    val matrix = Matrix().apply { postRotate(degrees) }
    return Bitmap.createBitmap(this, 0, 0, width, height, matrix, true)
}

/** A new bitmap of this one's size: this one with overlay drawn on top. */
fun Bitmap.merge(overlay: Bitmap): Bitmap {
    val result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(result)
    canvas.drawBitmap(this, 0F, 0F, null)
    canvas.drawBitmap(overlay, 0F, 0F, null)
    return result
}
