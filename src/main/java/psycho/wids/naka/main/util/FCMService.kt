/*
 * Receives Firebase Cloud Messaging data messages and turns them into a local notification. A
 * notification is posted only when the app has no foreground process, the do-not-disturb
 * preference is off, and at least ten minutes have passed since this service instance last posted
 * one. The message's "title" and "body" data entries become the notification text, which is posted
 * on a single default channel under one group.
 */
package psycho.wids.naka.main.util

import android.app.ActivityManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.util.Log
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import java.util.Random
import psycho.wids.naka.R

class FCMService : FirebaseMessagingService() {

    /**
     * Starting at zero lets the first message through, because the current epoch time is far above
     * the cooldown. The field is updated only when a notification is actually posted.
     */
    var lastNotifiedTime: Long = 0
    private val notificationCooldown = 600000L // 10 minutes in milliseconds

    override fun onNewToken(token: String) {
        Log.d("FCMService", "Refreshed token")
    }
    override fun onMessageReceived(message: RemoteMessage) {
        // The settings screen's do-not-disturb switch is initialised from this same file and key.
        // A missing entry reads as false, so notifications are allowed.
        val naka_dnd = getSharedPreferences("DoNotDisturbSettings", MODE_PRIVATE).getBoolean("do_not_disturb_naka", false)
        val messageTitle = message.data["title"]
        val messageBody = message.data["body"]

        // Check if the app is in the foreground or background
        val activityManager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val appProcesses = activityManager.runningAppProcesses
        var isAppInForeground = false

        // A null process list is treated as background, so the notification can still be shown.
        if (appProcesses != null) {
            for (appProcess in appProcesses) {
                if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND &&
                    appProcess.processName == packageName) {
                    isAppInForeground = true
                    break
                }
            }
        }

        // If app is in foreground, don't show the notification
        if (isAppInForeground) {
            return
        }

        // Check if the cooldown period has passed and app is not on do not disturb
        val currentTime = System.currentTimeMillis()
        // Example: if the last post was at 1,000,000 ms and a message arrives at 1,400,000, the
        // gap of 400,000 is below 600,000 and the message is dropped. At 1,600,000 the gap equals
        // the cooldown, so the message is posted.
        if (currentTime - lastNotifiedTime < notificationCooldown || naka_dnd) {
            return
        }
        lastNotifiedTime = System.currentTimeMillis()

        // Notification ID
        val notificationId = Random().nextInt()

        // Notification Channel
        val channelId = "default_channel_id"
        val channelName = "Default Channel"
        val importance = NotificationManager.IMPORTANCE_DEFAULT
        val notificationChannel = NotificationChannel(channelId, channelName, importance)
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The channel has to exist before notify posts to it, and registering an existing ID again
        // does not create a second channel.
        notificationManager.createNotificationChannel(notificationChannel)

        // Build Notification
        val notificationBuilder = NotificationCompat.Builder(this, channelId)
            .setContentTitle(messageTitle)
            .setContentText(messageBody)
            .setSmallIcon(R.drawable.naka)
            .setAutoCancel(true)
            .setGroup("CHAT_MESSAGES")
        notificationManager.notify(notificationId, notificationBuilder.build())
    }
}
