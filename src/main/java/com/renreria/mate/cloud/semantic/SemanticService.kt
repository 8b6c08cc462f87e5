/*
 * Runs semantic analysis through the cloud service as a process-wide singleton and, for results
 * from providers other than Baidu, adds Wikipedia page data to each entity. The cloud callback
 * passes non-empty results to a coroutine on the main dispatcher that looks up entity labels in
 * batches. The batch outcomes are then reduced to one success or failure for the caller's
 * listener. On success, entities are matched to pages by lowercased title, and entities without a
 * matching page are left out.
 */
package com.renreria.mate.cloud.semantic

import android.content.Context
import com.renreria.mate.R
import com.renreria.mate.cloud.CloudService
import com.renreria.mate.cloud.CloudServiceProvider
import com.renreria.mate.cloud.NetworkError
import com.renreria.mate.cloud.model.SemanticEntity
import com.renreria.mate.preferences.MateConfiguration
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.Locale

/**
 * Service for analyzing text content with provided semantic analysis service providers
 * communicates only with [CloudService]. Defines data required to request the semantic
 * analysis to a particular provider and parses retrieved response if necessary.
 * Serves as interface used by the app to communicate with the remote servers.
 */
class SemanticService private constructor(context: Context) {

    /**
     * Obtained once, from the context given to the first getInstance call.
     */
    private val cloudService: CloudService = CloudServiceProvider.getCloudService(context)

    companion object {
        const val PROVIDER_TEXTRAZOR: String = "textrazor"
        const val PROVIDER_BAIDU: String = "baidu"

        @Volatile
        private var INSTANCE: SemanticService? = null

        @JvmStatic
        fun getInstance(context: Context): SemanticService = INSTANCE
                ?: synchronized(this) {
                    INSTANCE
                            ?: SemanticService(context).also {
                                INSTANCE = it
                            }
                }

        // Titles sent per Wikipedia request; for example, 45 labels become batches of 20, 20 and
        // 5, giving three requests.
        private const val MAX_TITLES_COUNT = 20
    }

    /**
     * Requests semantic analysis from the cloud service
     */
    fun requestSemanticAnalysis(
        languageKey: String,
        documentId: String?,
        provider: String,
        listener: CloudService.SemanticAnalysisListener
    ) {
        // A null document id fails at once with the UNKNOWN error code, without contacting the
        // cloud service.
        if (documentId != null) {
            cloudService.requestSemanticAnalysis(
                languageKey,
                documentId,
                provider,
                object : CloudService.SemanticAnalysisListener {
                    override fun onAnalysisSuccess(semanticResults: List<SemanticEntity>?) {
                        // Null or empty results and Baidu results go to the caller unchanged, with
                        // no Wikipedia lookup.
                        if (!semanticResults.isNullOrEmpty() && provider != PROVIDER_BAIDU) {
                            // Keeps only the part before the first underscore, so "en_US" gives
                            // "en"; a key with no underscore is used whole.
                            val langCode = languageKey.split('_').first()
                            requestWikiTitles(langCode, semanticResults, listener)
                        } else {
                            listener.onAnalysisSuccess(semanticResults)
                        }
                    }

                    override fun onFailure(error: NetworkError) = listener.onFailure(error)
                })
        } else {
            listener.onFailure(NetworkError.fromErrorCode(NetworkError.UNKNOWN.errorCode))
        }
    }

    private fun requestWikiTitles(
        langCode: String,
        semanticResults: List<SemanticEntity>,
        listener: CloudService.SemanticAnalysisListener
    ) {
        // Errors thrown inside the coroutine are silently ignored
        val coroutineExceptionHandler = CoroutineExceptionHandler { _, _ -> }
        // Batches are requested one after another inside the coroutine. runCatching turns an
        // exception into a failed Result, so one bad batch does not stop the rest.
        CoroutineScope(Dispatchers.Main).launch(coroutineExceptionHandler) {
            // Entities with a null label are not looked up.
            val responses = semanticResults
                .mapNotNull { it.label }
                .chunked(MAX_TITLES_COUNT)
                .map { titles ->
                    runCatching {
                        // Titles are joined with "|" into a single parameter, and thumbSize is the
                        // pixel width from the dimension resource.
                        wikiApi.getPages(langCode, titles.joinToString("|"), thumbSize)
                    }
                }
            handleWikiResponses(responses, semanticResults, listener)
        }
    }

    private val thumbSize: Int =
        context.resources.getDimensionPixelSize(R.dimen.semantic_details_image_width)

    private fun handleWikiResponses(
        responsesResults: List<Result<Response<WikiResponse>>>,
        semanticResults: List<SemanticEntity>,
        listener: CloudService.SemanticAnalysisListener
    ) {
        // Branch order matters. If no batches exist, the call still succeeds with no pages, which
        // yields an empty list. Any successful response is enough for success even if other
        // batches failed.
        when {
            responsesResults.isEmpty() -> {
                handleOnWikiSuccess(mutableListOf(), semanticResults, listener)
            }
            responsesResults.any { it.getOrNull()?.isSuccessful == true } -> {
                val pages = mutableListOf<WikiResponse.Query.Page>()
                responsesResults.forEach {
                    val result = it.getOrNull()
                    // A null body, query or page map adds nothing.
                    val titles = result?.body()?.query?.pages?.values ?: emptyList()
                    pages.addAll(titles)
                }
                handleOnWikiSuccess(pages, semanticResults, listener)
            }
            // Reached only when no response succeeded; any thrown exception is reported as a
            // timeout.
            responsesResults.any { it.isFailure } -> {
                listener.onFailure(NetworkError.CONNECTION_TIMED_OUT)
            }
            else -> {
                // Here every result is an unsuccessful response, so first always finds one, and
                // its HTTP code, for example 404, picks the error.
                val firstErrorCode = responsesResults.first { it.getOrNull()?.isSuccessful == false }.getOrNull()?.code() ?: 0
                listener.onFailure(NetworkError.fromErrorCode(firstErrorCode))
            }
        }
    }

    private fun handleOnWikiSuccess(
        resultPages: MutableList<WikiResponse.Query.Page>,
        semanticResults: List<SemanticEntity>,
        listener: CloudService.SemanticAnalysisListener
    ) {
        // Matching ignores case. If two pages share a lowercased title, the later one wins.
        val pages = resultPages.associateBy { it.title?.lowercase(Locale.getDefault()) }
        // The result can be shorter than the input; for example, 3 entities with 2 matching pages
        // give 2 entries.
        listener.onAnalysisSuccess(
            semanticResults.mapNotNull { semanticEntity ->
                pages[semanticEntity.label?.lowercase(Locale.getDefault())]?.let { page ->
                    semanticEntity.copy(
                        description = page.extract,
                        thumbUrl = page.thumbnail?.source,
                        url = page.original?.source,
                        wikipediaUrl = page.fullurl,
                        title = page.title,
                    )
                }
            }
        )
    }

    /**
     * Built on first use, so the encyclopedia base URL is read from configuration at the first
     * lookup.
     */
    private val wikiApi: WikipediaApi by lazy {
        createWikiApi()
    }

    private fun createWikiApi(): WikipediaApi {
        return Retrofit.Builder()
            .baseUrl(MateConfiguration.getEncyclopediaUrl())
            .client(
                OkHttpClient.Builder().build(),
            )
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(WikipediaApi::class.java)
    }
}
