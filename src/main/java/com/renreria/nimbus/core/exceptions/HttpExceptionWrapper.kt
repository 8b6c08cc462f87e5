/*
 * Turns an exception class into a Retrofit HttpException with a made-up status code and the class
 * name as the error body. UnknownHostException and its subclasses get 1001, and every other class
 * gets 1000.
 */
package com.renreria.nimbus.core.exceptions

import java.net.UnknownHostException

import okhttp3.ResponseBody
import okhttp3.ResponseBody.Companion.toResponseBody

import retrofit2.HttpException
import retrofit2.Response

class HttpExceptionWrapper {

    companion object {

        @Suppress("MemberVisibilityCanBePrivate")
        const val UndefinedExceptionErrorCode = 1000

        @Suppress("MemberVisibilityCanBePrivate")
        const val UnknownHostExceptionErrorCode = 1001

        private fun <T : Exception> getErrorCodeForException(exceptionClass: Class<T>): Int {
            return when {
                UnknownHostException::class.java.isAssignableFrom(exceptionClass) -> UnknownHostExceptionErrorCode
                else -> UndefinedExceptionErrorCode
            }
        }

        fun <T : Exception> createHttpException(exceptionType: Class<T>): HttpException {
            // Class.toString gives text such as "class java.net.UnknownHostException".
            val body: ResponseBody = exceptionType.toString().toResponseBody()
            // Response.error rejects codes below 400, and both codes are above that.
            return HttpException(Response.error<Any>(getErrorCodeForException(exceptionType), body))
        }
    }
}
