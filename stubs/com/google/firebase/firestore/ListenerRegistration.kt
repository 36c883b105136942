// Stands in for com.google.firebase.firestore.ListenerRegistration (firebase-firestore is not served): removing it
// stops the snapshot listener it was returned for.
package com.google.firebase.firestore

fun interface ListenerRegistration {
    fun remove()
}
