// Stands in for com.google.firebase.firestore.DocumentReference (firebase-firestore is not served): one document of
// the in-memory Firestore. set() stores the given object or map (replacing, or merging with SetOptions.merge()),
// get() reads it; sub-collections by collection(path).
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class DocumentReference internal constructor(val firestore: FirebaseFirestore, val path: String) {

    val id: String
        get() = path.substringAfterLast('/')

    fun collection(collectionPath: String): CollectionReference {
        val full = path + "/" + FirebaseFirestore.checkPath(collectionPath, "collection")
        require(full.split('/').size % 2 == 1) { "Invalid collection reference. Collection references must have an odd number of segments, but $full has an even number" }
        return CollectionReference(firestore, full)
    }

    fun get(): Task<DocumentSnapshot> = Tasks.forResult(DocumentSnapshot(this, firestore.read(path)))

    /**
     * Completes at once after the in-memory write, unlike the real SDK, whose task completes only
     * when the backend acknowledges the write.
     */
    fun set(data: Any): Task<Void> {
        firestore.write(path) { _ -> fieldsOf(data) }
        return Tasks.forResult(null)
    }

    fun set(data: Any, options: SetOptions): Task<Void> {
        if (!options.merge) return set(data)
        firestore.write(path) { old -> merge(old ?: emptyMap(), fieldsOf(data)) }
        return Tasks.forResult(null)
    }

    private companion object {
        @Suppress("UNCHECKED_CAST")
        fun fieldsOf(data: Any): Map<String, Any?> =
            ObjectMapping.serialize(data) as? Map<String, Any?>
                ?: throw IllegalArgumentException("Invalid data. Data must be a Map or a suitable object")

        @Suppress("UNCHECKED_CAST")
        fun merge(old: Map<String, Any?>, new: Map<String, Any?>): Map<String, Any?> {
            val out = LinkedHashMap(old)
            for ((k, v) in new) {
                val before = out[k]
                out[k] = if (v is Map<*, *> && before is Map<*, *>) {
                    merge(before as Map<String, Any?>, v as Map<String, Any?>)
                } else v
            }
            return out
        }
    }
}
