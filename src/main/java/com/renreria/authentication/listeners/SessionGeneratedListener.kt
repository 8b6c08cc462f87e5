package com.renreria.authentication.listeners

import com.renreria.authentication.UserManager
import retrofit2.Response

/**
 * Bridge listener between the session request and the step that uses the session id.
 */
interface SessionGeneratedListener {
    fun onSessionReceived(sessionId: String)

    fun onError(error: UserManager.Error)

    /**
     * The request-session reply: a 2xx body is the session id, anything else is an error.
     */
    fun onSessionGenerated(response: Response<String>) {
        val sessionId = response.body()
        if (response.isSuccessful && !sessionId.isNullOrEmpty()) {
            onSessionReceived(sessionId)
        } else {
            onError(UserManager.Error.GENERATING_SESSION_ID)
        }
    }
}
