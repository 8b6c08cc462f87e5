/*
 * Builds Retrofit service proxies for endpoint interfaces. The second create first assembles an
 * OkHttpClient through getOkHttpClientInstance, applying timeouts, optional logging and optional
 * token authentication, and then hands it to the first create. That first create fixes the
 * converters, the call adapters and a main-thread callback executor. The lenient Gson instance is
 * shared by every proxy the object produces.
 */
package com.renreria.mate.numbuscloud

import com.google.gson.GsonBuilder
import com.jakewharton.retrofit2.adapter.kotlin.coroutines.CoroutineCallAdapterFactory
import com.renreria.nimbus.core.utils.AccessTokenAuthenticator
import com.renreria.nimbus.core.utils.AccessTokenProvider
import com.renreria.nimbus.core.utils.AuthenticationInterceptor
import com.renreria.nimbus.core.utils.HttpLogLevel
import com.renreria.nimbus.core.utils.NimbusOkHttpFactory
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory

object CustomNimbusHTTPClient {

    /**
     * Used when a caller passes null for the connect timeout, as well as being the default
     * argument.
     */
    private const val DEFAULT_CONNECTION_TIMEOUT_SECONDS = 30L
    /**
     * Read timeout in seconds. It is six times the connect timeout, so slow responses have longer
     * to arrive than connections have to open.
     */
    private const val DEFAULT_READ_TIMEOUT_SECONDS = 180L

    /**
     * Lenient parsing lets Gson accept JSON that strict mode would reject, such as unquoted names.
     */
    private val gson = GsonBuilder()
        .setLenient()
        .create()

    fun <T> create(
        baseUrl: String = "https://cloud.example/",
        path: String,
        okHttpClient: OkHttpClient,
        endpoint: Class<T>
    ): T =
        Retrofit.Builder()
            .baseUrl(baseUrl + path)
            .addConverterFactory(ScalarsConverterFactory.create())
            .addConverterFactory(GsonConverterFactory.create(gson))
            .addCallAdapterFactory(CoroutineCallAdapterFactory())
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .client(okHttpClient)
            // Call callbacks come on the main thread, as Retrofit does on Android itself.
            .callbackExecutor { android.os.Handler(android.os.Looper.getMainLooper()).post(it) }
            .build()
            .create(endpoint)

    fun <T> create(
        baseUrl: String = "https://cloud.example/",
        path: String,
        accessTokenProvider: AccessTokenProvider? = null,
        endpoint: Class<T>,
        httpLogLevel: HttpLogLevel? = null,
        httpConnectionTimeoutInSeconds: Long? = DEFAULT_CONNECTION_TIMEOUT_SECONDS,
        httpReadTimeoutInSeconds: Long? = DEFAULT_READ_TIMEOUT_SECONDS
    ): T =
        create(baseUrl = baseUrl,
            path = path,
            okHttpClient = getOkHttpClientInstance(
                accessTokenProvider,
                httpLogLevel,
                httpConnectionTimeoutInSeconds,
                httpReadTimeoutInSeconds
            ),
            endpoint = endpoint
        )

    private fun getOkHttpClientInstance(
        accessTokenProvider: AccessTokenProvider? = null,
        httpLogLevel: HttpLogLevel? = null,
        httpConnectionTimeoutInSeconds: Long? = null,
        httpReadTimeoutInSeconds: Long? = null
    ): OkHttpClient {
        // A null timeout falls back to the constants. Both the defaulted and the explicit-null
        // cases therefore end at 30 s connect and 180 s read.
        val okHttpClientBuilder = NimbusOkHttpFactory.create()
            .readTimeout(
                httpReadTimeoutInSeconds ?: DEFAULT_READ_TIMEOUT_SECONDS,
                TimeUnit.SECONDS
            )
            .connectTimeout(
                httpConnectionTimeoutInSeconds ?: DEFAULT_CONNECTION_TIMEOUT_SECONDS,
                TimeUnit.SECONDS
            )

        // The logging interceptor is added only when a level is given. It is added before
        // authentication, and interceptors run in the order they are added.
        httpLogLevel?.let {
            val logLevel = when (it) {
                HttpLogLevel.NONE -> HttpLoggingInterceptor.Level.NONE
                HttpLogLevel.BASIC -> HttpLoggingInterceptor.Level.BASIC
                HttpLogLevel.HEADERS -> HttpLoggingInterceptor.Level.HEADERS
                HttpLogLevel.BODY -> HttpLoggingInterceptor.Level.BODY
            }
            okHttpClientBuilder.addInterceptor(HttpLoggingInterceptor().apply {
                level = logLevel
            })
        }

        // The interceptor runs on every request. OkHttp calls the authenticator only when a
        // response demands authentication, such as a 401.
        accessTokenProvider?.let {
            okHttpClientBuilder.addInterceptor(AuthenticationInterceptor(it))
            okHttpClientBuilder.authenticator(AccessTokenAuthenticator(it))
        }

        return okHttpClientBuilder.build()
    }
}
