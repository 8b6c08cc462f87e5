/*
 * The target for parsing an auth response shaped {"api": {"jwtToken": ...}}, where jwtToken starts
 * as null.
 */
package com.renreria.authentication.models

import com.google.gson.annotations.SerializedName

class AccessTokenResponse() {

    @SerializedName("api")
    val apiObject : ApiObject

    init {
        apiObject = ApiObject()
    }

    class ApiObject() {

        @SerializedName("jwtToken")
        var jwtToken : String? = null
    }
}
