// Stand-in for the Nimbus SDK's base client (com.renreria.nimbus.core.NimbusBaseClient), which has
// no public artifact: only the member the app calls. It builds the Retrofit proxy of a Nimbus
// service with the app's own CustomNimbusHTTPClient, against the Renreria cloud URL of
// MateConfiguration (the stand-in server, StubServer), the service's path appended.
package com.renreria.nimbus.core

import com.renreria.mate.numbuscloud.CustomNimbusHTTPClient
import com.renreria.mate.preferences.MateConfiguration
import com.renreria.nimbus.core.utils.AccessTokenProvider
import com.renreria.nimbus.core.utils.HttpLogLevel

open class NimbusBaseClient {

    fun <T> createClient(path: String, endpoint: Class<T>, accessTokenProvider: AccessTokenProvider?,
                         httpLogLevel: HttpLogLevel?): T =
        CustomNimbusHTTPClient.create(baseUrl = MateConfiguration.renreriaCloudUrl + "/", path = path,
            accessTokenProvider = accessTokenProvider, endpoint = endpoint, httpLogLevel = httpLogLevel)
}
