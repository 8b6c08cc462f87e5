package com.renreria.mate.tools

import android.content.Context

/** Builds the shared stroke and eraser paints once at start, before any note is drawn. */
object ToolsConfig {
    fun initValues(context: Context) {
        ToolConfig.getStrokePaint()
        ToolConfig.getEraserPaint()
    }
}
