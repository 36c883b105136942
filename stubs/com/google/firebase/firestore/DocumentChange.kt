// Stands in for com.google.firebase.firestore.DocumentChange (firebase-firestore is not served): one document that
// entered (ADDED), changed in (MODIFIED) or left (REMOVED) a query's results.
package com.google.firebase.firestore

class DocumentChange internal constructor(
    val type: Type,
    val document: QueryDocumentSnapshot
) {
    enum class Type { ADDED, MODIFIED, REMOVED }
}
