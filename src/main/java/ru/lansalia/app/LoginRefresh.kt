/*
 * After sign-in, reloads usage, pauses briefly, then closes the login and profile screens. If a
 * SKU is still pending, it opens the subscription screen and starts payment for that SKU.
 */
package ru.lansalia.app

import android.util.Log
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

internal suspend fun refreshAfterLogin(
    frazoUsage: MutableState<FrazoUsage?>,
    frazoLoginScreen: MutableState<Boolean>,
    profileScreen: MutableState<Boolean>,
    pendingPurchase: MutableState<String?>,
    subscriptionScreen: MutableState<Boolean>,
    analysisScope: CoroutineScope,
    activity: MainActivity
) {
    try {
        // If the call fails, the previous usage value stays in place and the rest still runs.
        frazoUsage.value = UsageApi.getUsage()
    } catch (e: Exception) {
        Log.e("FRAZO_USAGE", "Could not refresh usage after login", e)
    }

    // The pause runs whether or not the usage fetch succeeded.
    delay(350)

    frazoLoginScreen.value = false

    profileScreen.value = false

    // A purchase started before login is resumed once the user is signed in
    pendingPurchase.value?.let { sku ->
        subscriptionScreen.value = true

        Log.d("FRAZO_PURCHASE", "START_AFTER_LOGIN: $sku")

        // The same pendingPurchase state is handed on, so the payment flow sees the SKU resumed
        // here.
        startFrazoPayment(
            analysisScope = analysisScope,
            activity = activity,
            pendingPurchase = pendingPurchase,
            sku = sku
        )
    }
}
