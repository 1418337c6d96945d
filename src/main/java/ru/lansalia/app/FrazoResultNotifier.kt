/*
 * Posts a notification saying a transcription is ready, and tapping it opens MainActivity. On API
 * 33 and above it returns silently when POST_NOTIFICATIONS is not granted. On API 26 and above it
 * creates the channel before building the notification. A number derived from the operation id
 * serves as both the PendingIntent request code and the notification id, so a repeat call for the
 * same id replaces the earlier notification.
 */
package ru.lansalia.app

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build

object FrazoResultNotifier {
    private const val CHANNEL_ID = "frazo_results_v1"

    fun notifyReady(context: Context, operationId: String) {
        if (
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            return
        }
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(
                NotificationChannel(
                    CHANNEL_ID,
                    "Готовые расшифровки FRAZO",
                    NotificationManager.IMPORTANCE_DEFAULT
                )
            )
        }
        val intent = Intent(context, MainActivity::class.java).apply {
            // NEW_TASK is needed to start an activity from a non-activity context. CLEAR_TOP with
            // SINGLE_TOP brings an existing MainActivity to the top instead of stacking a new one.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or
                Intent.FLAG_ACTIVITY_SINGLE_TOP or
                Intent.FLAG_ACTIVITY_NEW_TASK
        }
        // The mask clears the sign bit so the id is never negative. For example, a hash of -5
        // (0xFFFFFFFB) becomes 0x7FFFFFFB, which is 2147483643. Different ids can still share a
        // value.
        val requestCode = operationId.hashCode() and Int.MAX_VALUE
        val pending = PendingIntent.getActivity(
            context,
            requestCode,
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification.Builder(context, CHANNEL_ID)
        } else {
            @Suppress("DEPRECATION")
            Notification.Builder(context)
        }
        val notification = builder
            .setSmallIcon(android.R.drawable.stat_sys_download_done)
            .setContentTitle("FRAZO · Расшифровка готова")
            .setContentText("Откройте историю, чтобы посмотреть результат")
            .setContentIntent(pending)
            .setAutoCancel(true)
            .setVisibility(Notification.VISIBILITY_PRIVATE)
            .build()
        manager.notify(requestCode, notification)
    }
}
