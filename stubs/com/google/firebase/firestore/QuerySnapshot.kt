// Stands in for com.google.firebase.firestore.QuerySnapshot (firebase-firestore is not served): a query's results
// in order, and the changes since the listener's previous snapshot (all ADDED in a first snapshot).
package com.google.firebase.firestore

class QuerySnapshot internal constructor(
    val query: Query,
    private val results: List<QueryDocumentSnapshot>,
    val documentChanges: List<DocumentChange>
) : Iterable<QueryDocumentSnapshot> {

    val documents: List<DocumentSnapshot>
        get() = results

    val isEmpty: Boolean
        get() = results.isEmpty()

    fun size(): Int = results.size

    override fun iterator(): Iterator<QueryDocumentSnapshot> = results.iterator()

    fun <T> toObjects(clazz: Class<T>): List<T> = results.map { it.toObject(clazz) }
}
