/*
 * Gson model of a semantic entity with optional text and link fields, plus a required bounding box
 * given by x, y, width and height.
 */
package com.renreria.mate.cloud.model

import com.google.gson.annotations.SerializedName

data class SemanticEntity(
        @SerializedName("abstract") val abstractText: String?,
        @SerializedName("boundingBox") val boundingBox: BoundingBox,
        @SerializedName("image") val image: String?,
        @SerializedName("label") val label: String?,
        @SerializedName("relevantConcept") val relevantConcept: String?,
        @SerializedName("url") val url: String?,
        @SerializedName("article") val article: String?,
        @SerializedName("thumbnail") val thumbnail: String?,
        val description: String? = null,
        val thumbUrl: String? = null,
        val wikipediaUrl: String? = null,
        val title: String? = null
) {
    data class BoundingBox(
            @SerializedName("height") val height: Float,
            @SerializedName("width") val width: Float,
            @SerializedName("x") val x: Float,
            @SerializedName("y") val y: Float
    )
}
