/*
 * The body of the POST auth call, which Gson writes as {"api": {"beijingAccessToken": ...,
 * "getJwtToken": ...}}. getJwtToken is true unless the caller passes false.
 */
package com.renreria.authentication.models

import com.google.gson.annotations.SerializedName

class AccessTokenRequest(beijingToken: String, getJwt: Boolean = true) {

    @SerializedName("api")
    val apiObject : ApiObject

    init {
        apiObject = ApiObject(beijingToken, getJwt)
    }

    data class ApiObject(
        @SerializedName("beijingAccessToken")
        val beijingToken: String,

        @SerializedName("getJwtToken")
        val getJwt: Boolean) {

    }

}
