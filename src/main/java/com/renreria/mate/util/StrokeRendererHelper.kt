/*
 * Renders a list of strokes into a bitmap, optionally merged over a background image, and can
 * compress that bitmap to an output stream. Settings come through the constructor or the chained
 * setters, each of which returns the same instance. The two bitmap methods first call
 * initializeBitmap, which rewrites the target size and scale and takes a bitmap from a pool shared
 * by all instances. Only then is the orientation matrix built, and an OffscreenCanvas draws the
 * strokes through it into that bitmap.
 */
package com.renreria.mate.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.RectF
import com.renreria.mate.cloud.manager.Stroke
import com.renreria.mate.edit.OffscreenCanvas
import com.renreria.mate.uicommon.utils.merge
import com.renreria.mate.uicommon.utils.rotate
import java.io.OutputStream

/**
 * A value of -1 marks a size or orientation as unset; as a color int, -1 is 0xFFFFFFFF, which is
 * opaque white.
 */
class StrokeRendererHelper @JvmOverloads constructor(
    private val context: Context,
    private var noteWidth: Int = -1,
    private var noteHeight: Int = -1,
    private var targetWidth: Int = -1,
    private var targetHeight: Int = -1,
    private var noteOrientation: Int = -1,
    private var noteBackgroundColor: Int = -1,
    private var noteBackgroundBitmap: Bitmap? = null,
    private var scale: Float = 1F,
    private var exportImageType: Bitmap.CompressFormat? = null,
    private var strokes: List<Stroke>? = null,
    private var output: OutputStream? = null
) {

    /**
     * Produces the full-note image; exportImageType falls back to JPEG here, so render writes JPEG
     * unless another type was set.
     */
    fun getBitmap(): Bitmap {

        if (exportImageType == null) {
            exportImageType = Bitmap.CompressFormat.JPEG
        }

        if (noteOrientation == -1) {
            noteOrientation = 0
        }

        // Must run before the matrix is built, because it sets the scale and target size that the
        // transformation and the canvas use.
        val outputBitmap = initializeBitmap(false)

        val matrixTransform = Matrix()

        OrientationUtils.getNoteTransformation(noteOrientation, noteWidth, noteHeight, scale, matrixTransform)

        val offscreenCanvas = OffscreenCanvas(context)
        offscreenCanvas.init(targetWidth, targetHeight)
        offscreenCanvas.renderStrokeData(strokes, matrixTransform)
        offscreenCanvas.getDrawingImage(outputBitmap, noteBackgroundColor)
        offscreenCanvas.dispose()

        return noteBackgroundBitmap?.let {
            applyBackgroundImage(outputBitmap, it)
        } ?: outputBitmap

    }

    /**
     * Same steps as getBitmap, but transformed to the selection rectangle, with PNG as the default
     * type and the scale taken from the target width before any landscape swap.
     */
    fun getBitmapScreenshot(selectionRect: RectF): Bitmap {
        if (exportImageType == null) {
            exportImageType = Bitmap.CompressFormat.PNG
        }

        if (noteOrientation == -1) {
            noteOrientation = 0
        }

        val outputBitmap = initializeBitmap(true)
        val matrixTransform = Matrix()
        OrientationUtils.getScreenshotSelectionTransformation(noteOrientation, noteWidth, noteHeight, scale, matrixTransform, selectionRect)
        val offscreenCanvas = OffscreenCanvas(context)
        offscreenCanvas.init(targetWidth, targetHeight)
        offscreenCanvas.renderStrokeData(strokes, matrixTransform)
        offscreenCanvas.getDrawingImage(outputBitmap, noteBackgroundColor)
        offscreenCanvas.dispose()
        return noteBackgroundBitmap?.let {
            applyBackgroundImage(outputBitmap, it)
        } ?: outputBitmap
    }

    /**
     * Rotates the background to the note orientation, stretches it to the stroke bitmap's size and
     * merges the strokes onto it. Each intermediate is recycled only when the next step returned a
     * different object, so a bitmap that passed through unchanged is not freed while still in use;
     * the caller's background bitmap can itself be recycled here.
     */
    private fun applyBackgroundImage(strokesBitmap: Bitmap, backgroundBitmap: Bitmap): Bitmap {

        // Orient the background according to the note orientation
        val rotated = backgroundBitmap.rotate(OrientationUtils.getDegrees(noteOrientation))

        if (backgroundBitmap !== rotated) {
            backgroundBitmap.recycle()
        }

        // Scale the background bitmap to the same size of strokesBitmap
        val scaled = Bitmap.createScaledBitmap(rotated, strokesBitmap.width, strokesBitmap.height, false)

        if (scaled !== rotated) {
            rotated.recycle()
        }

        // Merge scaled background with the strokes
        val result = scaled.merge(strokesBitmap)

        scaled.recycle()

        return result
    }

    fun setNoteDimensions(noteWidth: Int, noteHeight: Int): StrokeRendererHelper {
        this.noteWidth = noteWidth
        this.noteHeight = noteHeight
        return this
    }

    fun setTargetDimensions(targetWidth: Int, targetHeight: Int): StrokeRendererHelper {
        this.targetWidth = targetWidth
        this.targetHeight = targetHeight
        return this
    }

    fun setNoteOrientation(noteOrientation: Int): StrokeRendererHelper {
        this.noteOrientation = noteOrientation
        return this
    }

    fun setBackground(noteBackground: Int): StrokeRendererHelper {
        this.noteBackgroundColor = noteBackground
        return this
    }

    fun setRenderStrokes(strokes: List<Stroke>): StrokeRendererHelper {
        this.strokes = strokes
        return this
    }

    fun setImageType(exportImageType: Bitmap.CompressFormat): StrokeRendererHelper {
        this.exportImageType = exportImageType
        return this
    }

    fun setOutput(output: OutputStream): StrokeRendererHelper {
        this.output = output
        return this
    }

    /**
     * The color is set to transparent so the fill passed to getDrawingImage is not opaque before
     * the strokes are merged with the image.
     */
    fun setNoteBackground(bitmap: Bitmap): StrokeRendererHelper {
        this.noteBackgroundBitmap = bitmap
        this.noteBackgroundColor = Color.TRANSPARENT
        return this
    }

    /**
     * Requires output to be set, or the !! throws a NullPointerException; getBitmap has already
     * filled exportImageType. The bitmap goes back to the pool right after compression and is not
     * returned.
     */
    fun render() {
        val bitmap = getBitmap()
        bitmap.compress(exportImageType!!, BITMAP_EXPORT_COMPRESS_QUALITY, output!!)
        bitmapPool.reuseBitmap(bitmap)
    }

    /**
     * Example: target 1000x600 and noteWidth 2000 in landscape turns the target into 600x1000 with
     * scale 600/2000 = 0.3, while a selection uses the pre-swap 1000 for 0.5. Without a positive
     * target size, the bitmap takes the note size and scale keeps its current value.
     */
    private fun initializeBitmap(fromSelection: Boolean): Bitmap {

        if (targetWidth > 0 && targetHeight > 0) {

            val swap = targetWidth

            if (OrientationUtils.isInLandscape(noteOrientation)) {

                // Swap width and height in landscape orientation
                targetWidth = targetHeight
                targetHeight = swap
            }

            // A selection screenshot scales by the width before any swap
            (if (fromSelection) swap else targetWidth).let { tWidth ->
                scale = tWidth.toFloat() / noteWidth
            }

        } else {
            // No valid targetWidth, targetHeight is set, use full size to render.
            targetWidth = noteWidth
            targetHeight = noteHeight
        }

        val bitmapOptions = BitmapPool.getOptions(targetWidth, targetHeight)

        return bitmapPool.getReusableBitmap(bitmapOptions)

    }

    companion object {

        private val TAG = StrokeRendererHelper::class.java.name

        private const val BITMAP_EXPORT_COMPRESS_QUALITY = 100

        private val DEBUG = false

        /**
         * Because the pool is held in the companion, every instance draws from and returns bitmaps
         * to this one pool.
         */
        private val bitmapPool = BitmapPool()
    }

}
