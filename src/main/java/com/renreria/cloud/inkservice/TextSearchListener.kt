/*
 * Callback for a search query and its result map, plus inherited error callbacks.
 */
package com.renreria.cloud.inkservice

import java.util.HashMap

interface TextSearchListener : ServiceErrorListener {
  fun onTextFound(query: String, result: HashMap<String, String>)
}
