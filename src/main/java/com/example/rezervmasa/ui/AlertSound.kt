/*
 * Turns one alert into a tone plus a notification; notification() is also the builder
 * AlertWatchService uses for its foreground notice.
 */
package com.example.rezervmasa.ui

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.media.MediaPlayer
import androidx.core.app.NotificationCompat
import com.example.rezervmasa.R

/** Plays the alert tone for a new alert and shows its message as a notification. */
object AlertSound {
    private const val CHANNEL = "alerte"

    fun play(context: Context, kind: String, message: String) {
        // Only "bill" has its own tone; every other kind, including order and reservation, plays
        // the call tone.
        val sound = if (kind == "bill") R.raw.alert_bill else R.raw.alert_call
        // create may return null, and then the tone is skipped but the notification below is still
        // posted. The notification id comes from the text, so a repeated message replaces its
        // earlier notification. Each player releases itself when playback ends.
        MediaPlayer.create(context, sound)?.apply {
            setOnCompletionListener { it.release() }
            start()
        }
        (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
            .notify(message.hashCode(), notification(context, message))
    }

    /** A notification on the alerts channel, which is created on first use. */
    fun notification(context: Context, text: String): Notification {
        (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(
            NotificationChannel(CHANNEL, "Alerte", NotificationManager.IMPORTANCE_HIGH),
        )
        // Channel creation above runs on every call; creating a channel that already exists leaves
        // it unchanged.
        return NotificationCompat.Builder(context, CHANNEL)
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle("RezervMasa")
            .setContentText(text)
            .build()
    }
}
