/*
 * Immutable message record whose data-class equality and copy cover all seven fields.
 */
package com.renreria.mate.model

data class SignalingWebSocketMessage(
        val userId: String,
        val id: String,
        val applicationName: String,
        val version: Int,
        val lastModified: String,
        val type: String,
        val data: String
)
