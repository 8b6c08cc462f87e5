package com.renreria.cloud.inkservice

/** The interface which informs about the availability status.
 *
 */
internal interface ServiceAvailableListener {

    /** Called with the result of the availability check. The argument is *true* when the service was reachable.
     *
     * @param success A boolean which informs about the availability state.
     */
    fun onResult(success: Boolean)

}
