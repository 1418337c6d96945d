/*
 * Carries a payment's status, with separate paid, test, applied and appliedNow flags.
 */
package ru.lansalia.app

data class FrazoPaymentStatus(
    val paymentId: String,
    val sku: String,
    val status: String,
    val paid: Boolean,
    val test: Boolean,
    val applied: Boolean,
    val appliedNow: Boolean,
)
