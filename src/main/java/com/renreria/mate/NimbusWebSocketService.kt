/*
 * Keeps one authenticated web socket open to the Nimbus service and applies the
 * handwriting-recognition results it pushes. connectNimbusWebSocket builds the OkHttp client with
 * a 15-second ping, and it must run before createNewWebSocket, which uses the lateinit client.
 * Each socket sends the current Nimbus token as a Bearer header. Text frames are parsed as
 * SignalingWebSocketMessage, and a doc-hwr-ready message with non-empty data writes its text into
 * the matching stored note and the ink-to-text cache. On failure, pooled connections are evicted
 * and a new socket is scheduled on a single-thread executor, so each reconnect reads the token
 * current at that moment.
 */
@file:Suppress("DEPRECATION_ERROR")

package com.renreria.mate

import android.content.Context
import android.util.Log
import com.google.gson.Gson
import com.renreria.mate.model.SignalingWebSocketMessage
import com.renreria.mate.persistence.DatabaseManager
import com.renreria.mate.preferences.MateConfiguration
import com.renreria.mate.view.utils.SingletonHolder
import com.renreria.nimbus.authentication.NimbusAuthenticator
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString

class NimbusWebSocketService(private val applicationContext: Context) {

    /**
     * The companion supplies getInstance(context) through SingletonHolder, which is how MateApp
     * reaches this class.
     */
    companion object : SingletonHolder<NimbusWebSocketService, Context>(::NimbusWebSocketService){
    /**
     * 1000 is the standard web socket normal-closure code.
     */
    private const val CLOSE_STATUS = 1000
    // Same length as the ping interval used in connectNimbusWebSocket.
    private const val RECONNECT_DELAY_SECONDS = 15L
    }

    private val TAG = NimbusWebSocketService::class.java.simpleName
    private var DEBUG = false
    private lateinit var client:OkHttpClient
    /**
     * A single thread, so scheduled reconnects run one at a time and in the order they were
     * scheduled.
     */
    private val reconnectExecutor = Executors.newSingleThreadScheduledExecutor()

    fun connectNimbusWebSocket(){
        // Calling this again replaces the client. Sockets already opened on the previous client
        // are not closed here.
        client = OkHttpClient.Builder().pingInterval(15, TimeUnit.SECONDS).build()
        createNewWebSocket()
    }

    fun createNewWebSocket(){
        // The token is read each time a socket is created, so a reconnect picks up a token
        // refreshed since the last attempt.
        val nimbusAuthenticationToken = NimbusAuthenticator.getNimbusAuthenticationToken()
        val request:Request = Request.Builder().url(MateConfiguration.nimbusWebSocketUrl).addHeader("Authorization", "Bearer $nimbusAuthenticationToken").build()
        val listener = SocketListener()
        // The returned WebSocket is not stored. The socket is reached only through the listener's
        // callbacks.
        client.newWebSocket(request, listener)
    }


    inner class SocketListener : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            val signalingWebSocketMessage = Gson().fromJson(text, SignalingWebSocketMessage::class.java)

            // Every other event type is ignored. Example: type "doc-hwr-ready" with empty data
            // also does nothing.
            if(signalingWebSocketMessage.type == NimbusServiceEventType.DOC_HWR_READY.eventType && signalingWebSocketMessage.data.length > 0) {
                val databaseManager = DatabaseManager.getInstance(applicationContext)
                // The current collection is refreshed before the note is looked up.
                databaseManager.currentCollection.update()

                // The note is matched by its Nimbus id, so a message for a document with no local
                // note is dropped.
                val note = databaseManager.notesCollection.findNoteByNimbusId(signalingWebSocketMessage.id)
                if(note!=null){
                    val mNoteData = note.note
                    mNoteData?.setRecognizedText(signalingWebSocketMessage.data)
                    val noteIndex = databaseManager.notesCollection.findNoteIndex(note)
                    databaseManager.saveNoteInkToTextCache(mNoteData, noteIndex-1)
                }
            }

        }

        override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            // This answers the server's close with the normal-closure code. No reconnect is
            // scheduled here; only onFailure reconnects.
            webSocket.close(CLOSE_STATUS, null)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            if (DEBUG) {
                Log.d(TAG, "WebSocket onFailure throwable: $t")
            }
            // The pooled connections are evicted so the new socket does not reuse the failed one.
            // It reconnects after one ping interval.
            webSocket.close(1001, t.message)
            client.connectionPool().evictAll()
            reconnectExecutor.schedule(Runnable { createNewWebSocket() }, RECONNECT_DELAY_SECONDS, TimeUnit.SECONDS)
        }

    }
    /**
     * These constants map the server's event type strings. Of them, only DOC_HWR_READY is compared
     * in this class.
     */
    enum class NimbusServiceEventType(val eventType:String){
        DOC_CREATED("doc-created"),
        DOC_UPDATED("doc-updated"),
        DOC_DELETED("doc-deleted"),
        DOC_RESTORED("doc-restored"),
        DOC_HWR_READY("doc-hwr-ready"),
        DOC_SEMANTIC_READY("doc-semantic-ready"),
        DOC_THUMBS_READY("doc-thumbs-ready"),
        DIR_CREATED("dir-created"),
        DIR_ADDED_DOCS("dir-added-docs"),
        DIR_REMOVED_DOCS("dir-removed-docs"),
        DIR_UPDATED("dir-updated"),
        DIR_DELETED("dir-deleted")


    }
}
