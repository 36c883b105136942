// Stands in for com.google.firebase.auth.GoogleAuthCredential (firebase-auth is not served): a Google ID token
// and/or access token, made by GoogleAuthProvider.getCredential.
package com.google.firebase.auth

class GoogleAuthCredential internal constructor(
    val idToken: String?,
    val accessToken: String?
) : AuthCredential()
