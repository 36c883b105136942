// Stands in for com.google.firebase.firestore.FieldValue (firebase-firestore is not served): serverTimestamp() is a
// sentinel that the in-memory Firestore replaces with the write's time (a Timestamp) when the document is stored.
package com.google.firebase.firestore

abstract class FieldValue internal constructor() {

    internal object ServerTimestamp : FieldValue()

    companion object {
        @JvmStatic
        fun serverTimestamp(): FieldValue = ServerTimestamp
    }
}
