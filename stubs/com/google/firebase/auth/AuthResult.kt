// Stands in for com.google.firebase.auth.AuthResult (firebase-auth is not served): the result of a sign-in.
package com.google.firebase.auth

/**
 * Empty here; the real interface exposes getUser and getCredential.
 */
interface AuthResult
