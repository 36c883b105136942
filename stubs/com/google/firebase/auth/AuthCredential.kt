// Stands in for com.google.firebase.auth.AuthCredential (firebase-auth is not served): the base of every
// credential handed to FirebaseAuth.signInWithCredential.
package com.google.firebase.auth

/**
 * The real class also declares getProvider and getSignInMethod.
 */
abstract class AuthCredential
