// Stands in for com.google.firebase.auth.FirebaseAuthInvalidCredentialsException
// (firebase-auth is not served): the failure of a sign-in whose credential is malformed, forged or expired.
package com.google.firebase.auth

/**
 * The real class extends FirebaseAuthException and carries an error code.
 */
class FirebaseAuthInvalidCredentialsException(message: String) : RuntimeException(message)
