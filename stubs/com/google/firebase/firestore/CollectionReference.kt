// Stands in for com.google.firebase.firestore.CollectionReference (firebase-firestore is not served): a collection of
// the in-memory Firestore, itself the query of all its documents; add() stores a document under a new id.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.security.SecureRandom

class CollectionReference internal constructor(firestore: FirebaseFirestore, val path: String) :
    Query(firestore, path, emptyList(), emptyList()) {

    fun document(): DocumentReference = document(newId())

    fun document(documentPath: String): DocumentReference {
        val relative = FirebaseFirestore.checkPath(documentPath, "document")
        val full = "$path/$relative"
        require(full.split('/').size % 2 == 0) { "Invalid document reference. Document references must have an even number of segments, but $full has an odd number" }
        return DocumentReference(firestore, full)
    }

    fun add(data: Any): Task<DocumentReference> {
        val ref = document()
        ref.set(data)
        // Complete at once, unlike the real SDK, whose write task completes only when the server
        // acknowledges it.
        return Tasks.forResult(ref)
    }

    private companion object {
        const val ID_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"
        val random = SecureRandom()

        /** 20 random letters and digits, like the ids the real SDK makes. */
        fun newId(): String = String(CharArray(20) { ID_CHARS[random.nextInt(ID_CHARS.length)] })
    }
}
