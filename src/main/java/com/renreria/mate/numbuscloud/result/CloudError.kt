package com.renreria.mate.numbuscloud.result

import retrofit2.HttpException
import java.io.IOException

/**
 * A failed cloud step. The code is the one sync and migration work report in their output data:
 * 1000 for no connection, 2000 plus the HTTP status for a refused request (2401: the session is no
 * longer valid), 3000 for an error of the local store.
 */
open class CloudError(val code: Int, val message: String? = null) {

    /** A sync that stopped on [error]; a fatal one is not worth retrying. */
    class CloudSyncError(val error: CloudError?, val isFatal: Boolean) :
            CloudError(error?.code ?: UNKNOWN, error?.message)

    companion object {
        const val UNKNOWN = 0
        const val CONNECTION_ERROR = 1000
        const val SESSION_EXPIRED = 2401
        const val LOCAL_STORAGE_ERROR = 3000

        fun fromHttpStatus(status: Int, message: String? = null) = CloudError(2000 + status, message)

        /** The error a failed request threw. */
        fun from(e: Throwable): CloudError = when (e) {
            is HttpException -> fromHttpStatus(e.code(), e.message())
            is IOException -> CloudError(CONNECTION_ERROR, e.toString())
            else -> CloudError(UNKNOWN, e.toString())
        }
    }
}
