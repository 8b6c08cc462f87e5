/*
 * Gson model for one document's cached text; the map is read from the JSON key "texts".
 */
package com.renreria.mate.cloud.model

import com.google.gson.annotations.SerializedName

data class NimbusInkToTextCachingResult(@SerializedName("documentId") val documentId: String,
                                        @SerializedName("texts") val text: Map<String, String>)
