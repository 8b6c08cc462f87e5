@file:JvmName("RenreriaInkspaceClientKt")

package com.renreria.authentication.client

/**
 * These are public because the RenreriaInkspaceClient annotations build paths and query names from
 * them.
 */
const val URL_PATH_RENRERIA_ID = "renreria-id-ui"
private const val URL_PATH_API = "api"
private const val URL_PATH_RENRERIA_IAMS = "wacomid-iams"
private const val CONTENT_TYPE = "Content-Type: application/json; charset=utf-8"
private const val AUTHORIZATION = "Authorization"
const val URL_QUERY_TIMESTAMP = "timestamp"
const val URL_QUERY_SIGNATURE = "signature"
const val URL_QUERY_SIGN_UP = "#/register"

const val URL_QUERY_SID = "sid"
