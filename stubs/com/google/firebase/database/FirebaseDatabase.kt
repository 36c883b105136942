// Stands in for com.google.firebase.database.FirebaseDatabase (firebase-database is not served): a Realtime Database
// held in memory as a tree of maps. Values are stored as plain values (objects become maps of their fields,
// numbers Long or Double, lists maps keyed 0..n-1); empty maps and nulls are removed. Value listeners are told
// synchronously at registration and inside each write that changes the data at their place.
// Tests: FirebaseDatabase.resetForTests() empties the tree and drops every listener.
package com.google.firebase.database

import com.google.firebase.firestore.ObjectMapping

class FirebaseDatabase private constructor() {

    private var root: Any? = null
    private val registrations = ArrayList<Registration>()

    fun getReference(): DatabaseReference = DatabaseReference(this, "")

    fun getReference(path: String): DatabaseReference {
        val parts = DatabaseReference.split(path)
        return if (parts.isEmpty()) getReference() else getReference().child(parts.joinToString("/"))
    }

    internal fun read(path: String): Any? = synchronized(this) { nodeAt(root, DatabaseReference.split(path)) }

    internal fun write(path: String, value: Any?) {
        val events = ArrayList<Pair<Registration, DataSnapshot>>()
        synchronized(this) {
            root = replaced(root, DatabaseReference.split(path), normalize(ObjectMapping.serialize(value)))
            for (registration in registrations) {
                val at = registration.ref.path
                if (!(at == path || at.isEmpty() || path.isEmpty() || at.startsWith("$path/") || path.startsWith("$at/"))) continue
                val now = nodeAt(root, DatabaseReference.split(at))
                if (now == registration.last) continue
                registration.last = now
                events.add(registration to DataSnapshot(registration.ref, now))
            }
        }
        for ((registration, snapshot) in events) {
            // These run on the writing thread inside setValue. Firebase raises value events
            // asynchronously on the main thread instead.
            if (registration.active) registration.listener.onDataChange(snapshot)
        }
    }

    internal fun listen(ref: DatabaseReference, listener: ValueEventListener) {
        val registration: Registration
        synchronized(this) {
            registration = Registration(ref, listener, nodeAt(root, DatabaseReference.split(ref.path)))
            registrations.add(registration)
        }
        listener.onDataChange(DataSnapshot(ref, registration.last))
    }

    internal fun unlisten(ref: DatabaseReference, listener: ValueEventListener) {
        synchronized(this) {
            val gone = registrations.filter { it.ref.path == ref.path && it.listener === listener }
            for (registration in gone) registration.active = false
            registrations.removeAll(gone)
        }
    }

    private class Registration(val ref: DatabaseReference, val listener: ValueEventListener, var last: Any?) {
        @Volatile
        var active = true
    }

    companion object {
        private val instance = FirebaseDatabase()

        @JvmStatic
        fun getInstance(): FirebaseDatabase = instance

        /** Test hook: empties the database and drops every listener. */
        @JvmStatic
        fun resetForTests() {
            synchronized(instance) {
                instance.root = null
                for (registration in instance.registrations) registration.active = false
                instance.registrations.clear()
            }
        }

        private fun nodeAt(node: Any?, parts: List<String>): Any? {
            var n = node
            for (part in parts) n = (n as? Map<*, *>)?.get(part) ?: return null
            return n
        }

        /** [node] with the value at [parts] replaced by [value]; maps left empty are removed. */
        private fun replaced(node: Any?, parts: List<String>, value: Any?): Any? {
            if (parts.isEmpty()) return value
            val map = LinkedHashMap<String, Any?>()
            (node as? Map<*, *>)?.forEach { (k, v) -> map[k as String] = v }
            val child = replaced(map[parts[0]], parts.drop(1), value)
            if (child == null) map.remove(parts[0]) else map[parts[0]] = child
            return map.ifEmpty { null }
        }

        /** Lists become maps keyed by index; nulls and empty maps disappear. */
        private fun normalize(value: Any?): Any? = when (value) {
            is Map<*, *> -> LinkedHashMap<String, Any?>().also { m ->
                for ((k, v) in value) normalize(v)?.let { m[k as String] = it }
            }.ifEmpty { null }
            is List<*> -> LinkedHashMap<String, Any?>().also { m ->
                value.forEachIndexed { i, v -> normalize(v)?.let { m[i.toString()] = it } }
            }.ifEmpty { null }
            is com.google.firebase.Timestamp -> value.toDate().time
            else -> value
        }
    }
}
