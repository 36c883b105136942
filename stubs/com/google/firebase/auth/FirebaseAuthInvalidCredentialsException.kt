// Stands in for com.google.firebase.auth.FirebaseAuthException and FirebaseAuthInvalidCredentialsException
// (firebase-auth is not served): the failure of a sign-in whose credential is malformed, forged or expired.
package com.google.firebase.auth

open class FirebaseAuthException(val errorCode: String, message: String) : RuntimeException(message)

class FirebaseAuthInvalidCredentialsException(errorCode: String, message: String) :
    FirebaseAuthException(errorCode, message)
