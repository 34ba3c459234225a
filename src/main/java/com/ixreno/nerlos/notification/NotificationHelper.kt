/*
 * Posts the app's alert notification on a high-importance channel and turns a dismissal of it into
 * a local AUDIO_FINISH broadcast. initNotificationChannel has to run before showNotification,
 * because the builder names CHANNEL_ID, and on Android 8 and later a notification on a channel
 * that does not exist is not shown.
 */
package com.ixreno.nerlos.notification

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.ixreno.nerlos.MainActivity
import com.ixreno.nerlos.R
import com.ixreno.nerlos.audio.AUDIO_FINISH

const val CHANNEL_ID = "tag_alerts"
/**
 * Every notify call uses this id, so each new alert replaces the one still on screen rather than
 * adding a second.
 */
const val NOTIFICATION_ID = 1

/**
 * One notification at a time: tapping it opens MainActivity, and dismissing it stops the phone
 * alarm.
 */
object NotificationHelper {
    fun initNotificationChannel(context: Context) {
        val channel = NotificationChannel(
            CHANNEL_ID, context.getString(R.string.notification_channel_name), NotificationManager.IMPORTANCE_HIGH
        )
        (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(channel)
    }

    fun showNotification(context: Context, description: String) {
        val open = PendingIntent.getActivity(
            context, 0, Intent(context, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE
        )
        // Request code 0 and the same intent each time mean repeated calls get back an equal
        // PendingIntent, with no new extras to carry.
        val dismiss = PendingIntent.getBroadcast(
            context, 0, Intent(context, NotificationDismissReceiver::class.java), PendingIntent.FLAG_IMMUTABLE
        )
        val notification = Notification.Builder(context, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_dialog_alert)
            .setContentTitle(context.getString(R.string.app_name))
            .setContentText(description)
            .setContentIntent(open)
            .setDeleteIntent(dismiss)
            .setAutoCancel(true)
            .build()
        (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).notify(NOTIFICATION_ID, notification)
    }
}

/** Passes the notification's dismissal on as AUDIO_FINISH, inside the process. */
class NotificationDismissReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        // The incoming intent carries nothing useful, so it is ignored; only the AUDIO_FINISH
        // broadcast matters, and that stops the phone alarm, as PhoneJobsTest checks.
        LocalBroadcastManager.getInstance(context).sendBroadcast(Intent(AUDIO_FINISH))
    }
}
