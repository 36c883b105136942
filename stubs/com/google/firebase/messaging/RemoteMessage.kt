// Stands in for com.google.firebase.messaging.RemoteMessage (firebase-messaging is not served): a push message as
// delivered in an intent's extras. data holds the string extras that are not the transport's own ("google.*",
// "gcm.*", "from", "message_type", "collapse_key").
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

    private companion object {
        val RESERVED = setOf("from", "message_type", "collapse_key")
    }
}
