/*
 * Builds a VIEW intent that opens an activity by class name in a fixed package.
 */
package com.renreria.mate.util

import android.content.Intent

private const val PACKAGE_NAME = "com.renreria.mate"

object ActivityHelper {
    @JvmStatic
    fun intentTo(addressableActivity: AddressableActivity): Intent {
        return Intent(  Intent.ACTION_VIEW).setClassName(PACKAGE_NAME, addressableActivity.className)
    }
}
