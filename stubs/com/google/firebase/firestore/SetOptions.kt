// Stands in for com.google.firebase.firestore.SetOptions (firebase-firestore is not served): merge() makes
// DocumentReference.set merge the given fields into the stored document instead of replacing it.
package com.google.firebase.firestore

class SetOptions private constructor(internal val merge: Boolean) {
    companion object {
        private val MERGE = SetOptions(true)

        @JvmStatic
        fun merge(): SetOptions = MERGE
    }
}
