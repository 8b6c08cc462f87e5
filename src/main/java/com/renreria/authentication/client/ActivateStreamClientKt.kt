/*
 * Holds file-private constants for the Authorization header name and the api path segment.
 */
@file:JvmName("ActivateStreamClientKt")

package com.renreria.authentication.client

private const val AUTHORIZATION = "Authorization"
private const val URL_PATH_API = "api"
