// Stands in for com.google.firebase.database.DatabaseError and DatabaseException (firebase-database is not served).
package com.google.firebase.database

/**
 * No code or message, unlike the real class.
 */
class DatabaseError internal constructor()

class DatabaseException(message: String) : RuntimeException(message)
