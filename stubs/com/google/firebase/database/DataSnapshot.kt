// Stands in for com.google.firebase.database.DataSnapshot (firebase-database is not served): the data at one place
// of the in-memory Realtime Database as it was read. value gives plain values (Map, List, String, Long, Double,
// Boolean).
package com.google.firebase.database

class DataSnapshot internal constructor(val ref: DatabaseReference, private val node: Any?) {

    /** The data as plain values: a Map (or a List for keys 0..n-1), String, Long, Double or Boolean; null if none. */
    val value: Any?
        get() = plain(node)

    fun child(path: String): DataSnapshot {
        val child = ref.child(path)
        var n: Any? = node
        for (part in DatabaseReference.split(path)) n = (n as? Map<*, *>)?.get(part)
        return DataSnapshot(child, n)
    }

    /** The children in key order (integer keys first, by value). */
    val children: Iterable<DataSnapshot>
        get() = (node as? Map<*, *>)?.keys?.map { it as String }?.sortedWith(KEY_ORDER)
            ?.map { DataSnapshot(ref.child(it), (node as Map<*, *>)[it]) } ?: emptyList()

    internal companion object {
        val KEY_ORDER = Comparator<String> { a, b ->
            val ia = a.toLongOrNull()
            val ib = b.toLongOrNull()
            when {
                ia != null && ib != null -> ia.compareTo(ib)
                ia != null -> -1
                ib != null -> 1
                else -> a.compareTo(b)
            }
        }

        fun plain(node: Any?): Any? {
            if (node !is Map<*, *>) return node
            val keys = node.keys.map { it as String }
            val indices = keys.mapNotNull { it.toIntOrNull()?.takeIf { i -> i >= 0 && i.toString() == it } }
            // Lists come only from keys 0..n-1; Firebase also lists keys when most indices up to
            // the largest exist.
            if (indices.size == keys.size && indices.sorted() == (0 until keys.size).toList()) {
                return (0 until keys.size).map { plain(node[it.toString()]) }
            }
            return HashMap<String, Any?>().also { m -> for (k in keys) m[k] = plain(node[k]) }
        }
    }
}
