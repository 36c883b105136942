// Stands in for com.google.firebase.firestore.FirebaseFirestoreException (firebase-firestore is not served).
package com.google.firebase.firestore

import com.google.firebase.FirebaseException

class FirebaseFirestoreException(message: String) : FirebaseException(message)
