// Stands in for com.google.firebase.firestore.FirebaseFirestore (firebase-firestore is not served): a small working
// Cloud Firestore in memory. Documents are stored by path as maps; FieldValue.serverTimestamp() becomes the
// write's time (a Timestamp, strictly increasing) when stored. Snapshot listeners of the queries that a write
// touches are told synchronously, inside the write, on the writer's thread.
// Tests: FirebaseFirestore.resetForTests() drops every document and listener.
package com.google.firebase.firestore

import com.google.firebase.Timestamp

class FirebaseFirestore private constructor() {

    private val documents = HashMap<String, Map<String, Any?>>()
    private val listeners = ArrayList<Registration>()
    private var lastServerTime = Timestamp(0, 0)

    fun collection(collectionPath: String): CollectionReference {
        val path = checkPath(collectionPath, "collection")
        require(path.split('/').size % 2 == 1) { "Invalid collection reference. Collection references must have an odd number of segments, but $path has an even number" }
        return CollectionReference(this, path)
    }

    internal fun read(path: String): Map<String, Any?>? = synchronized(this) { documents[path] }

    /** Stores what [change] makes of the document (null deletes it), then tells the listeners it concerns. */
    internal fun write(path: String, change: (Map<String, Any?>?) -> Map<String, Any?>?) {
        val events = ArrayList<Pair<Registration, QuerySnapshot>>()
        synchronized(this) {
            val old = documents[path]
            val new = change(old)?.let { resolve(it, serverTime()) }
            if (new == null) documents.remove(path) else documents[path] = new
            val ref = DocumentReference(this, path)
            for (registration in listeners) {
                if (registration.query.collectionPath != path.substringBeforeLast('/')) continue
                val wasIn = path in registration.paths
                val isIn = new != null && registration.query.matches(new)
                if (!wasIn && !isIn || wasIn && isIn && old == new) continue
                val results = run(registration.query)
                val type = when {
                    !wasIn -> DocumentChange.Type.ADDED
                    !isIn -> DocumentChange.Type.REMOVED
                    else -> DocumentChange.Type.MODIFIED
                }
                val document = QueryDocumentSnapshot(ref, if (isIn) new!! else old!!)
                registration.paths = results.map { it.reference.path }
                events.add(registration to QuerySnapshot(results, listOf(DocumentChange(type, document))))
            }
        }
        for ((registration, snapshot) in events) {
            // Listeners are told synchronously on the writer's thread, unlike the real SDK's
            // main-thread callbacks.
            if (registration.active) registration.listener.onEvent(snapshot, null)
        }
    }

    /** The documents in [query]'s results, in its order. */
    internal fun run(query: Query): List<QueryDocumentSnapshot> = synchronized(this) {
        val prefix = query.collectionPath + "/"
        documents.entries
            .filter { (path, fields) -> path.startsWith(prefix) && '/' !in path.substring(prefix.length) && query.matches(fields) }
            .map { (path, fields) -> QueryDocumentSnapshot(DocumentReference(this, path), fields) }
            .sortedWith(query.comparator())
    }

    /** [query]'s results, each as an ADDED change: what a first snapshot, and get(), report. */
    internal fun firstSnapshot(query: Query): QuerySnapshot {
        val results = run(query)
        return QuerySnapshot(results, results.map { DocumentChange(DocumentChange.Type.ADDED, it) })
    }

    internal fun listen(query: Query, listener: EventListener<QuerySnapshot>): ListenerRegistration {
        val registration: Registration
        val snapshot: QuerySnapshot
        synchronized(this) {
            snapshot = firstSnapshot(query)
            registration = Registration(query, listener, snapshot.documents.map { it.reference.path })
            listeners.add(registration)
        }
        // The first snapshot arrives before listen returns, on the caller's thread; the real SDK
        // delivers it later, by default on the main thread.
        listener.onEvent(snapshot, null)
        return ListenerRegistration {
            synchronized(this) {
                registration.active = false
                listeners.remove(registration)
            }
        }
    }

    /** The time of a write: now, or just after the previous write's time, so that writes keep their order. */
    private fun serverTime(): Timestamp {
        val now = Timestamp.now()
        lastServerTime = if (now > lastServerTime) now else {
            val nanos = lastServerTime.nanoseconds + 1000
            if (nanos < 1_000_000_000) Timestamp(lastServerTime.seconds, nanos) else Timestamp(lastServerTime.seconds + 1, 0)
        }
        return lastServerTime
    }

    private class Registration(val query: Query, val listener: EventListener<QuerySnapshot>, var paths: List<String>) {
        @Volatile
        var active = true
    }

    companion object {
        private val instance = FirebaseFirestore()

        /**
         * Needs no initialized FirebaseApp here, unlike the real getInstance.
         */
        @JvmStatic
        fun getInstance(): FirebaseFirestore = instance

        /** Test hook: drops every document and snapshot listener. */
        @JvmStatic
        fun resetForTests() {
            synchronized(instance) {
                instance.documents.clear()
                for (registration in instance.listeners) registration.active = false
                instance.listeners.clear()
            }
        }

        internal fun checkPath(path: String, kind: String): String {
            val trimmed = path.trim('/')
            require(trimmed.isNotEmpty() && trimmed.split('/').none { it.isEmpty() }) { "Invalid $kind path: '$path'" }
            return trimmed
        }

        private fun resolve(fields: Map<String, Any?>, time: Timestamp): Map<String, Any?> =
            fields.mapValuesTo(LinkedHashMap()) { (_, v) -> resolveValue(v, time) }

        private fun resolveValue(value: Any?, time: Timestamp): Any? = when (value) {
            is FieldValue -> time
            is Map<*, *> -> LinkedHashMap<String, Any?>().also { m -> for ((k, v) in value) m[k as String] = resolveValue(v, time) }
            is List<*> -> value.map { resolveValue(it, time) }
            else -> value
        }
    }
}
