// Stands in for com.google.firebase.firestore.FirestoreRegistrar (firebase-firestore is not served): the factory
// of its Firestore component, which gives the app's Firestore.
package com.google.firebase.firestore

import com.google.firebase.components.ComponentContainer

object FirestoreRegistrar {
    @JvmStatic
    fun a(container: ComponentContainer): Any = FirebaseFirestore.getInstance()
}
