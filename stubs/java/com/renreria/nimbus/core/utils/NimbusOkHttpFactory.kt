// Stand-in for the Nimbus SDK's OkHttp setup (com.renreria.nimbus.core.utils.NimbusOkHttpFactory):
// a plain OkHttp client builder.
package com.renreria.nimbus.core.utils

import okhttp3.OkHttpClient

object NimbusOkHttpFactory {
    fun create(): OkHttpClient.Builder = OkHttpClient.Builder()
}
