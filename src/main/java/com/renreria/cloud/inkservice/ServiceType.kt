/*
 * Enumerates the two kinds of ink service request: text recognition and text search.
 */
package com.renreria.cloud.inkservice

enum class ServiceType {
  TEXT_RECOGNITION,
  SEARCH_TEXT
}
