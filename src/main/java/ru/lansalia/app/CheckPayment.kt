/*
 * Checks a payment's status once and updates the shared Compose state to match. A succeeded, paid
 * and applied payment clears the stored pending payment, refreshes usage, opens the subscription
 * screen and shows a toast. A canceled payment clears the pending state and tells the user. Any
 * other status changes nothing, so a later call can check again.
 */
package ru.lansalia.app

import android.util.Log
import android.widget.Toast

import androidx.compose.runtime.MutableState

internal suspend fun checkPayment(
    paymentId: String,
    activity: MainActivity,
    pendingPurchase: MutableState<String?>,
    frazoUsage: MutableState<FrazoUsage?>,
    subscriptionScreen: MutableState<Boolean>
) {
    try {
        val status = PaymentApi.getPaymentStatus(paymentId)
        Log.d("FRAZO_PAYMENT", "STATUS ${status.status} paid=${status.paid} applied=${status.applied} appliedNow=${status.appliedNow}")
        // All three checks must pass. A payment that succeeded but is not yet applied falls
        // through and stays pending.
        if (status.status == "succeeded" && status.paid && status.applied) {
            PaymentApi.clearPendingPayment(activity.applicationContext)
            pendingPurchase.value = null
            // A failed usage refresh is only logged, so the success path still opens the screen
            // and shows the toast.
            try {
                val usage = UsageApi.getUsage()
                frazoUsage.value = usage
            } catch (e: Exception) {
                Log.e("FRAZO_PAYMENT", "Could not refresh usage after payment", e)
            }
            subscriptionScreen.value = true
            val message = when {
                status.sku == "frazo" -> "Тариф FRAZO подключён"
                status.sku == "pro" -> "FRAZO Pro подключён"
                // For example, sku "minutes:30" gives "Добавлено 30 минут".
                status.sku.startsWith("minutes:") -> "Добавлено ${status.sku.substringAfter("minutes:")} минут"
                else -> "Оплата прошла успешно"
            }
            Toast.makeText(activity, message, Toast.LENGTH_LONG).show()
        } else if (status.status == "canceled") {
            PaymentApi.clearPendingPayment(activity.applicationContext)
            pendingPurchase.value = null
            Toast.makeText(activity, "Оплата отменена", Toast.LENGTH_SHORT).show()
        }
    } catch (e: Exception) {
        // Any exception here is logged and swallowed, and pending state not yet cleared is kept
        // for a retry.
        Log.e("FRAZO_PAYMENT", "Could not check payment", e)
    }
}
