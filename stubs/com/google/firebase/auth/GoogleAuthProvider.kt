// Stands in for com.google.firebase.auth.GoogleAuthProvider (firebase-auth is not served): builds the Google
// credential for FirebaseAuth.signInWithCredential.
package com.google.firebase.auth

object GoogleAuthProvider {
    @JvmStatic
    fun getCredential(idToken: String?, accessToken: String?): AuthCredential {
        require(idToken != null || accessToken != null) { "Must specify an idToken or an accessToken." }
        return GoogleAuthCredential(idToken, accessToken)
    }
}
