package com.renreria.mate.cloud.model

/** One result of the Nimbus semantic ("ner") export: the ink models of a document. */
data class NimbusSemanticResult(val inkModels: List<InkModel>)

data class InkModel(val semanticEntities: List<SemanticEntity>)
