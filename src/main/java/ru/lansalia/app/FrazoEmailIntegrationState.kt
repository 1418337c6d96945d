/*
 * Connection flag, email address and auto-send setting of the email integration.
 */
package ru.lansalia.app

data class FrazoEmailIntegrationState(
    val connected: Boolean,
    val email: String,
    val autoSend: Boolean,
)
