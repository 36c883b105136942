// Stands in for com.google.firebase.messaging.RemoteMessage (firebase-messaging is not served): a push message as
// delivered in an intent's extras. data holds the string extras that are not the transport's own ("google.*",
// "gcm.*", "from", "message_type", "collapse_key"); notification holds gcm.notification.title/body if present.
package com.google.firebase.messaging

import android.os.Bundle

class RemoteMessage(private val bundle: Bundle) {

    val data: Map<String, String> by lazy {
        val map = LinkedHashMap<String, String>()
        for (key in bundle.keySet()) {
            if (key.startsWith("google.") || key.startsWith("gcm.") || key in RESERVED) continue
            bundle.getString(key)?.let { map[key] = it }
        }
        map
    }

    val from: String?
        get() = bundle.getString("from")

    val messageId: String?
        get() = bundle.getString("google.message_id") ?: bundle.getString("message_id")

    val notification: Notification?
        get() {
            val title = bundle.getString("gcm.notification.title")
            val body = bundle.getString("gcm.notification.body")
            return if (title == null && body == null) null else Notification(title, body)
        }

    class Notification internal constructor(val title: String?, val body: String?)

    private companion object {
        val RESERVED = setOf("from", "message_type", "collapse_key")
    }
}
