package com.renreria.mate.numbuscloud.result

/**
 * The outcome of one cloud or local storage step: its data on success, else the error.
 */
class CloudResult<T> private constructor(val data: T?, val error: CloudError?) {

    val isSuccess: Boolean
        get() = error == null

    companion object {
        fun <T> success(data: T): CloudResult<T> = CloudResult(data, null)

        fun <T> failure(error: CloudError): CloudResult<T> = CloudResult(null, error)
    }
}
