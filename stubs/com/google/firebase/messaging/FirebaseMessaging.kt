// Stands in for com.google.firebase.messaging.FirebaseMessaging (firebase-messaging is not served): the Cloud
// Messaging registration of this install, in memory. token gives one random registration token, kept until
// deleteToken(); subscribeToTopic keeps the set of topics this install receives.
// Tests: FirebaseMessaging.resetForTests() forgets the token and the topics; subscribedTopics lists the topics.
package com.google.firebase.messaging

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import java.security.SecureRandom
import java.util.Base64

class FirebaseMessaging private constructor() {

    private var currentToken: String? = null
    private val topics = LinkedHashSet<String>()

    /** The app this messaging belongs to: the default FirebaseApp. */
    val firebaseApp: FirebaseApp
        get() = FirebaseApp.getInstance()

    /** This install's registration token, made on first use. */
    val token: Task<String>
        get() = synchronized(this) {
            // Completes at once from memory; the real token task waits on a network registration.
            Tasks.forResult(currentToken ?: newToken().also { currentToken = it })
        }

    fun deleteToken(): Task<Void> {
        synchronized(this) {
            currentToken = null
            topics.clear() // topic subscriptions belong to the token
        }
        return Tasks.forResult(null)
    }

    fun subscribeToTopic(topic: String): Task<Void> {
        synchronized(this) { topics.add(checkTopic(topic)) }
        return Tasks.forResult(null)
    }

    /** The topics this install is subscribed to (not in the real API; for tests and tries). */
    val subscribedTopics: Set<String>
        get() = synchronized(this) { LinkedHashSet(topics) }

    companion object {
        private val instance = FirebaseMessaging()
        private val random = SecureRandom()
        private val topicPattern = Regex("[a-zA-Z0-9-_.~%]{1,900}")

        /**
         * Needs no initialized FirebaseApp here, unlike the real getInstance.
         */
        @JvmStatic
        fun getInstance(): FirebaseMessaging = instance

        /** Test hook: forgets the token and every topic subscription. */
        @JvmStatic
        fun resetForTests() {
            synchronized(instance) {
                instance.currentToken = null
                instance.topics.clear()
            }
        }

        private fun checkTopic(topic: String): String {
            val name = topic.removePrefix("/topics/")
            require(topicPattern.matches(name)) { "Invalid topic name: $topic does not match the allowed format [a-zA-Z0-9-_.~%]{1,900}." }
            return name
        }

        /** An installation id, a colon and a random body, shaped like a real registration token. */
        private fun newToken(): String {
            val encoder = Base64.getUrlEncoder().withoutPadding()
            fun randomText(bytes: Int) = encoder.encodeToString(ByteArray(bytes).also { random.nextBytes(it) })
            return randomText(16).take(22) + ":APA91b" + randomText(100)
        }
    }
}
