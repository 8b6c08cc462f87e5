package com.renreria.mate.util

/** A screen that can be started by its class name (see ActivityHelper.intentTo). */
interface AddressableActivity {
    val className: String
}
