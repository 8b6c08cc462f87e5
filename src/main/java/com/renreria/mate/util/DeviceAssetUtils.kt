package com.renreria.mate.util

import com.renreria.authentication.models.Asset
import com.renreria.authentication.models.RenreriaUser

/** The account asset that records a paired smartpad (as DeviceUtils does for the older accounts client). */
object DeviceAssetUtils {

    /** [assetId] is the stored device value, e.g. "smartpad.discovery"; the date is in seconds. */
    fun createDeviceAsset(user: RenreriaUser?, assetId: String): Asset =
            Asset.Builder(Asset.Type.SMARTPAD)
                    .setAssetId(assetId)
                    .setUuid(user?.id ?: "")
                    .setIssuer("inkspace_app")
                    .setCreationDate(System.currentTimeMillis() / 1000)
                    .build()
}
