// Stands in for com.google.firebase.messaging.FirebaseMessagingService (firebase-messaging is not served): the
// service that push messages are handed to. Started with an intent of action com.google.firebase.MESSAGING_EVENT
// (the manifest's intent filter), it builds a RemoteMessage from the intent's extras and calls
// onMessageReceived; a test may also call onMessageReceived(RemoteMessage(bundle)) on the created service.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.Bundle
import android.os.IBinder

open class FirebaseMessagingService : Service() {

    open fun onMessageReceived(message: RemoteMessage) {}

    open fun onNewToken(token: String) {}

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            // Runs on the main thread here; the real service calls this on a background thread.
            ACTION_MESSAGING_EVENT -> onMessageReceived(RemoteMessage(intent.extras ?: Bundle()))
        }
        stopSelf(startId)
        return START_NOT_STICKY
    }

    private companion object {
        const val ACTION_MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT"
    }
}
