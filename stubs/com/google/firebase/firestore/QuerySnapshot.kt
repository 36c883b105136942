// Stands in for com.google.firebase.firestore.QuerySnapshot (firebase-firestore is not served): a query's results
// in order, and the changes since the listener's previous snapshot (all ADDED in a first snapshot).
package com.google.firebase.firestore

class QuerySnapshot internal constructor(
    private val results: List<QueryDocumentSnapshot>,
    val documentChanges: List<DocumentChange>
) {

    val documents: List<DocumentSnapshot>
        get() = results

    fun size(): Int = results.size
}
