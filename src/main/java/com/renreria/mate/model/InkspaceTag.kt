package com.renreria.mate.model

/** A tag and how many of the selected notes carry it. */
data class InkspaceTag(val name: String, val count: Int)
