package com.renreria.mate.cloud.model

/** The reply of the Nimbus plain-text search: the documents whose text matched. */
data class NimbusSearchResult(val matches: List<SearchResult>)

data class SearchResult(val documentId: String, val text: String)
