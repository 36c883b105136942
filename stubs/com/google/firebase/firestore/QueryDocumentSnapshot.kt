// Stands in for com.google.firebase.firestore.QueryDocumentSnapshot (firebase-firestore is not served): a document
// in a query's results, which always exists.
package com.google.firebase.firestore

class QueryDocumentSnapshot internal constructor(reference: DocumentReference, fields: Map<String, Any?>) :
    DocumentSnapshot(reference, fields) {

    override fun <T> toObject(valueType: Class<T>): T = ObjectMapping.deserialize(fields!!, valueType)
}
