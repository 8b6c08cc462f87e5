/*
 * Callbacks a tag row calls to add or remove the named tag.
 */
package com.renreria.mate.controller

interface TagDialogClickDelegate {

    fun applyTag (tag : String)
    fun removeTag(tag: String)

}
