/*
 * Creates a payment for the SKU, stores its id as pending, records the SKU in Compose state and
 * opens the payment's confirmation URL in another app. Coroutine cancellation passes through
 * unchanged, so a cancelled caller stops here.
 */
package ru.lansalia.app

import android.content.Intent
import android.net.Uri
import android.util.Log
import android.widget.Toast
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CancellationException

internal suspend fun requestFrazoPayment(
    sku: String,
    activity: MainActivity,
    pendingPurchase: MutableState<String?>
) {
    try {
        val payment =
            PaymentApi.createPayment(sku)
        // The id is stored before the confirmation page opens, so it is already saved when the
        // user leaves the app.
        PaymentApi.savePendingPayment(
            activity.applicationContext,
            payment.paymentId
        )
        pendingPurchase.value = sku
        Log.d("FRAZO_PAYMENT", "OPEN ${payment.paymentId} sku=${payment.sku}")
        activity.startActivity(
            Intent(
                Intent.ACTION_VIEW,
                Uri.parse(payment.confirmationUrl)
            )
        )
    } catch (e: CancellationException) {
        // CancellationException is an Exception, so without this rethrow the catch below would
        // swallow cancellation.
        throw e
    } catch (e: Exception) {
        // Any other failure, including no app to open the URL, ends in a toast and is not rethrown.
        Log.e("FRAZO_PAYMENT", "Could not create payment", e)
        Toast.makeText(
            activity,
            "Не удалось открыть оплату. Попробуйте ещё раз.",
            Toast.LENGTH_LONG
        ).show()
    }
}
