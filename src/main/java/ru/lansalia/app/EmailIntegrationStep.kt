package ru.lansalia.app

/**
 * Steps of the email integration screen.
 */
enum class EmailIntegrationStep { Email, Code, Connected }
