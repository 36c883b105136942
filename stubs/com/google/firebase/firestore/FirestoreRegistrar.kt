// Stands in for com.google.firebase.firestore.FirestoreRegistrar (firebase-firestore is not served): the registrar
// of its Firestore component, whose factory gives the app's Firestore.
package com.google.firebase.firestore

import com.google.firebase.components.Component
import com.google.firebase.components.ComponentRegistrar

class FirestoreRegistrar : ComponentRegistrar {
    override fun getComponents(): List<Component<*>> =
        listOf(Component.builder(FirebaseFirestore::class.java).factory { FirebaseFirestore.getInstance() }.build())
}
