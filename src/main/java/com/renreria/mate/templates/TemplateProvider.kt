package com.renreria.mate.templates

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import io.reactivex.Single
import java.io.File
import java.io.FileOutputStream

/**
 * The page templates drawn under a note's strokes: one image file each, named by template id, in
 * the app's "templates" folder. The blank template is written when the store is set up.
 */
class TemplateProvider private constructor(context: Context) {

    private val templatesDir = File(context.filesDir, "templates")

    /** Sets up the store with the blank template. */
    fun initializeDatabase(context: Context) {
        templatesDir.mkdirs()
        val blank = templateFile(BLANK_TEMPLATE_ID)
        if (!blank.exists()) {
            val metrics = context.resources.displayMetrics
            val bitmap = Bitmap.createBitmap((PAGE_WIDTH_DP * metrics.density).toInt(),
                    (PAGE_HEIGHT_DP * metrics.density).toInt(), Bitmap.Config.ARGB_8888)
            bitmap.eraseColor(Color.WHITE)
            FileOutputStream(blank).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
    }

    /** The path of the template's image; a note without a known template gets the blank one. */
    fun getTemplateUri(templateId: String?): Single<String> = Single.fromCallable {
        val file = templateId?.let { templateFile(it) }
        (if (file != null && file.exists()) file else templateFile(BLANK_TEMPLATE_ID)).absolutePath
    }

    private fun templateFile(templateId: String) = File(templatesDir, "$templateId.png")

    companion object {
        private const val BLANK_TEMPLATE_ID = "__blank__"
        private const val PAGE_WIDTH_DP = 592
        private const val PAGE_HEIGHT_DP = 864

        @Volatile
        private var instance: TemplateProvider? = null

        @JvmStatic
        fun getInstance(context: Context): TemplateProvider =
                instance ?: synchronized(this) {
                    instance ?: TemplateProvider(context.applicationContext).also { instance = it }
                }
    }
}
