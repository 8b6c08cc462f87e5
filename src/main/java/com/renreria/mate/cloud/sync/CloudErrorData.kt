package com.renreria.mate.cloud.sync

import androidx.work.Data

private const val KEY_CLOUD_ERROR_CODE = "cloudErrorCode"

/** The output of cloud work that failed with the error code (see numbuscloud.result.CloudError). */
fun cloudErrorData(code: Int): Data = Data.Builder().putInt(KEY_CLOUD_ERROR_CODE, code).build()

/** The error code a cloud work's output carries, 0 when none. */
fun Data.getCloudErrorCode(): Int = getInt(KEY_CLOUD_ERROR_CODE, 0)
