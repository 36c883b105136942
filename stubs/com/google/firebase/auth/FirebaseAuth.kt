// Stands in for com.google.firebase.auth.FirebaseAuth (firebase-auth is not served): a plain sign-in service in
// memory. There is no user until signInWithCredential gets a Google ID token issued by the Google sign-in
// stand-in (androidx.credentials.playservices); the user's uid is derived from the token's subject. Any other
// credential fails the task with FirebaseAuthInvalidCredentialsException. signOut() forgets the user.
// Tests: FirebaseAuth.resetForTests() signs out.
package com.google.firebase.auth

import android.net.Uri
import androidx.credentials.playservices.GoogleIdTokens
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.security.MessageDigest

class FirebaseAuth private constructor() {

    @Volatile
    var currentUser: FirebaseUser? = null
        private set

    fun signInWithCredential(credential: AuthCredential): Task<AuthResult> {
        val idToken = (credential as? GoogleAuthCredential)?.idToken
        val claims = idToken?.let { GoogleIdTokens.verify(it) }
            ?: return Tasks.forException(
                FirebaseAuthInvalidCredentialsException("The supplied auth credential is malformed or has expired.")
            )
        val user = FirebaseUser(
            uidFor(claims.getString("sub")),
            claims.optString("picture").ifEmpty { null }?.let { Uri.parse(it) }
        )
        currentUser = user
        // This result carries no user, credential or additional user info, unlike the real
        // AuthResult.
        return Tasks.forResult(object : AuthResult {})
    }

    fun signOut() {
        currentUser = null
    }

    companion object {
        private const val UID_ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"
        private val instance = FirebaseAuth()

        @JvmStatic
        fun getInstance(): FirebaseAuth = instance

        /** Test hook: forgets the signed-in user. */
        @JvmStatic
        fun resetForTests() {
            instance.currentUser = null
        }

        /** 28 letters and digits derived from the Google subject, the same for the same account. */
        private fun uidFor(subject: String): String {
            val digest = MessageDigest.getInstance("SHA-256").digest("google.com:$subject".toByteArray())
            return String(CharArray(28) { UID_ALPHABET[(digest[it].toInt() and 0xff) % UID_ALPHABET.length] })
        }
    }
}
