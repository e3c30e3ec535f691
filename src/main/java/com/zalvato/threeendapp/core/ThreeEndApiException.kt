/*
 * Non-2xx API answer: HTTP status plus the server's error code as the message.
 */
package com.zalvato.threeendapp.core

class ThreeEndApiException(
    val statusCode: Int,
    message: String,
) : Exception(message)
