package app.messaging

import android.content.Context
import com.google.android.gms.tasks.Task
import com.google.firebase.messaging.FirebaseMessaging

/** Subscribes this device to a topic's push messages through Cloud Messaging. */
object TopicSubscriber {
    /**
     * The returned task reports whether subscribing succeeded, and callers may ignore it.
     */
    fun subscribe(context: Context, topic: String): Task<Void> =
        FirebaseMessaging.getInstance().subscribeToTopic(topic)
}
