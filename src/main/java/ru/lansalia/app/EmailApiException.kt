package ru.lansalia.app

/**
 * Thrown by EmailIntegrationApi with the server's error code as its message. It extends
 * IllegalStateException, so helpers that catch that type or Exception still catch it.
 */
class EmailApiException(message: String) : IllegalStateException(message)
