/*
 * Reloads usage through UsageApi.getUsage into the shared state; a failure keeps the old value and
 * is only logged.
 */
package ru.lansalia.app

import android.util.Log

import androidx.compose.runtime.MutableState

internal suspend fun refreshUsage(frazoUsage: MutableState<FrazoUsage?>) {
    try {
        frazoUsage.value = UsageApi.getUsage()
    } catch (e: Exception) {
        Log.e("FRAZO_USAGE", "Could not refresh usage", e)
    }
}
