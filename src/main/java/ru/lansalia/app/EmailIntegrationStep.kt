package ru.lansalia.app

/**
 * Private to this file, so no other file can use it.
 */
private enum class EmailIntegrationStep { Email, Code, Connected }
