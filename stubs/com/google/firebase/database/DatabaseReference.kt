// Stands in for com.google.firebase.database.DatabaseReference (firebase-database is not served): one place in the
// in-memory Realtime Database tree. setValue(null) and removeValue() remove the data; value listeners are told at
// once and then on every change at or below their place, until removeEventListener at that place.
package com.google.firebase.database

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class DatabaseReference internal constructor(val database: FirebaseDatabase, internal val path: String) {

    fun child(pathString: String): DatabaseReference {
        val parts = split(pathString)
        require(parts.isNotEmpty()) { "Can't pass null or empty path to child()" }
        for (part in parts) {
            if (part.any { it in ".#$[]" }) throw DatabaseException("Invalid Firebase Database path: $pathString")
        }
        return DatabaseReference(database, (split(path) + parts).joinToString("/"))
    }

    fun setValue(value: Any?): Task<Void> {
        database.write(path, value)
        return Tasks.forResult(null)
    }

    fun removeValue(): Task<Void> = setValue(null)

    fun get(): Task<DataSnapshot> = Tasks.forResult(DataSnapshot(this, database.read(path)))

    fun addValueEventListener(listener: ValueEventListener): ValueEventListener {
        // Calls the listener before returning, while Firebase delivers events later on the main
        // thread.
        database.listen(this, listener)
        return listener
    }

    fun removeEventListener(listener: ValueEventListener) = database.unlisten(this, listener)

    internal companion object {
        fun split(path: String): List<String> = path.split('/').filter { it.isNotEmpty() }
    }
}
