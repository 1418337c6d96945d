/*
 * Exception holding a status code and response body, both repeated in its message.
 */
package ru.lansalia.app

class FrazoAuthException(
    val statusCode: Int,
    val responseBody: String,
) : Exception("FRAZO auth error $statusCode: $responseBody")
