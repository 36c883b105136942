// Stands in for com.google.firebase.database.DatabaseError and DatabaseException (firebase-database is not served).
package com.google.firebase.database

class DatabaseError internal constructor(val code: Int, val message: String, val details: String = "") {

    fun toException(): DatabaseException = DatabaseException("Firebase Database error: $message")

    override fun toString(): String = "DatabaseError: $message"

    companion object {
        const val PERMISSION_DENIED = -3
        const val DISCONNECTED = -4
        const val UNKNOWN_ERROR = -999
    }
}

class DatabaseException(message: String) : RuntimeException(message)
