// Stands in for com.google.firebase.database.DatabaseReference (firebase-database is not served): one place in the
// in-memory Realtime Database tree. setValue(null) and removeValue() remove the data; value listeners are told at
// once and then on every change at or below their place.
package com.google.firebase.database

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.security.SecureRandom

class DatabaseReference internal constructor(val database: FirebaseDatabase, internal val path: String) {

    /** The last part of the path; null at the root. */
    val key: String?
        get() = if (path.isEmpty()) null else path.substringAfterLast('/')

    val parent: DatabaseReference?
        get() = if (path.isEmpty()) null else DatabaseReference(database, if ('/' in path) path.substringBeforeLast('/') else "")

    val root: DatabaseReference
        get() = DatabaseReference(database, "")

    fun child(pathString: String): DatabaseReference {
        val parts = split(pathString)
        require(parts.isNotEmpty()) { "Can't pass null or empty path to child()" }
        for (part in parts) {
            if (part.any { it in ".#$[]" }) throw DatabaseException("Invalid Firebase Database path: $pathString")
        }
        return DatabaseReference(database, (split(path) + parts).joinToString("/"))
    }

    /** A child under a new key that sorts after the keys pushed before it. */
    fun push(): DatabaseReference = child(nextPushId())

    fun setValue(value: Any?): Task<Void> {
        database.write(path, value)
        return Tasks.forResult(null)
    }

    fun removeValue(): Task<Void> = setValue(null)

    fun get(): Task<DataSnapshot> = Tasks.forResult(DataSnapshot(this, database.read(path)))

    fun addValueEventListener(listener: ValueEventListener): ValueEventListener {
        database.listen(this, listener, single = false)
        return listener
    }

    fun addListenerForSingleValueEvent(listener: ValueEventListener) {
        database.listen(this, listener, single = true)
    }

    fun removeEventListener(listener: ValueEventListener) {
        database.unlisten(path, listener)
    }

    override fun equals(other: Any?): Boolean =
        other is DatabaseReference && other.database === database && other.path == path

    override fun hashCode(): Int = path.hashCode()

    override fun toString(): String = "${database.url}/$path"

    internal companion object {
        private const val PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz"
        private val random = SecureRandom()
        private var lastPushTime = 0L
        private var lastPushCount = 0

        fun split(path: String): List<String> = path.split('/').filter { it.isNotEmpty() }

        /** 8 characters of the time and 12 of randomness, each from an alphabet in ASCII order. */
        @Synchronized
        fun nextPushId(): String {
            val now = System.currentTimeMillis()
            lastPushCount = if (now == lastPushTime) lastPushCount + 1 else 0
            lastPushTime = now
            val id = StringBuilder()
            var t = now
            val time = CharArray(8)
            for (i in 7 downTo 0) {
                time[i] = PUSH_CHARS[(t % 64).toInt()]
                t /= 64
            }
            id.append(time)
            // A counter in the first random character keeps ids from the same millisecond in order.
            id.append(PUSH_CHARS[minOf(lastPushCount, 63)])
            repeat(11) { id.append(PUSH_CHARS[random.nextInt(64)]) }
            return id.toString()
        }
    }
}
