/*
 * Carries the result of creating a payment, including its confirmation URL and test flag.
 */
package ru.lansalia.app

data class FrazoPaymentCreate(
    val paymentId: String,
    val purchaseId: String,
    val sku: String,
    val status: String,
    val confirmationUrl: String,
    val test: Boolean,
)
