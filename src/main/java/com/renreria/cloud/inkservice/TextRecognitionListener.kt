/*
 * Callback for a recognition result passed as a string, plus inherited error callbacks.
 */
package com.renreria.cloud.inkservice

interface TextRecognitionListener : ServiceErrorListener {
  fun onRecognition(responseAsStr: String)
}
