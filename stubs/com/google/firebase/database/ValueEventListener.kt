// Stands in for com.google.firebase.database.ValueEventListener (firebase-database is not served).
package com.google.firebase.database

interface ValueEventListener {
    fun onDataChange(snapshot: DataSnapshot)

    fun onCancelled(error: DatabaseError)
}
