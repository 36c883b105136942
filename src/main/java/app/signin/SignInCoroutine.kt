/*
 * Requests a Google ID token through Credential Manager and passes it to
 * SignUpAct.signInWithGoogle. A getCredential failure goes to the local onSignInError, which picks
 * an action by matching the exception message against string resources: a toast, the info dialog,
 * or a second request handed to signInRetryCoroutine with a fresh hashed nonce and no filtering by
 * authorized accounts.
 */
package app.signin

import android.os.Bundle
import android.util.Log
import android.widget.Toast
import androidx.credentials.CredentialManager
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import java.security.MessageDigest
import java.util.UUID
import kotlinx.coroutines.launch
import androidx.lifecycle.lifecycleScope
import psycho.wids.naka.startup.SignUpAct
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse

/**
 * Gets a credential for [request] from [credentialHelper] and passes the parsed id token
 * to [SignUpAct.signInWithGoogle].
 *
 * Handles all exception branches:
 *   • GetCredentialException  → loading dismissed, then a toast, [SignUpAct.showInfoDialog] or a retry
 *              with a new nonce, depending on the message
 *   • GoogleIdTokenParsingException  → loading dismissed + error logged
 */
suspend fun signInCoroutine(
    credentialHelper: CredentialManager,
    activity: SignUpAct,
    request: GetCredentialRequest,
) {
    // Helper that handles all GetCredentialException sub-cases in one place
    fun onSignInError(e: Throwable) {
        // The dialog is dismissed before any branch runs; only the retry branch shows it again.
        activity.loadingDialog.dismiss()
        Log.e(activity.TAG, activity.getString(2131886315))
        val msg = e.message
        // Branches are tried in order and the first matching substring wins; a null message, or
        // one matching none, leaves only the dismiss and the log.
        when {
            msg != null && msg.contains(activity.getString(2131886321)) ->
                Toast.makeText(activity, activity.getString(2131886316), Toast.LENGTH_SHORT).show()

            msg != null && msg.contains(activity.getString(2131886320)) ->
                Toast.makeText(activity, activity.getString(2131886317), Toast.LENGTH_SHORT).show()

            msg != null && msg.contains(activity.getString(2131886322)) ->
                SignUpAct.showInfoDialog(activity)

            msg != null && msg.contains(activity.getString(2131886318)) -> {
                activity.loadingDialog.show()
                val retryHelper = CredentialManager.create(activity)
                val nonce = UUID.randomUUID().toString()
                val bytes = nonce.toByteArray(Charsets.UTF_8)
                val digest = MessageDigest.getInstance(activity.getString(2131886111)).digest(bytes)
                var hash = ""
                // Each digest byte becomes two lowercase hex digits; Formatter treats a negative
                // Byte as unsigned, so 10 gives "0a" and -1 gives "ff".
                for (byte in digest) hash += String.format("%02x", byte)
                val serverClientId = activity.getString(2131886207)
                require(serverClientId.isNotEmpty()) { "serverClientId should not be empty" }
                // Unlike the first request, this option does not filter by authorized accounts and
                // carries the hex digest as its nonce.
                val fullSignInOption = GetGoogleIdOption.Builder().setServerClientId(serverClientId).setNonce(hash).setFilterByAuthorizedAccounts(false).build()
                val retryRequest = GetCredentialRequest(listOf(fullSignInOption))
                // The retry runs in a new coroutine on the activity's lifecycle scope, so this
                // function returns without waiting for it.
                activity.lifecycleScope.launch {
                    signInRetryCoroutine(retryHelper, activity, retryRequest)
                }
            }
        }
    }

    // ── Get the credential ────────────────────────────────────────────────
    val credential: GetCredentialResponse = try {
        credentialHelper.getCredential(activity, request)
    } catch (e: androidx.credentials.exceptions.GetCredentialException) {
        onSignInError(e)
        // Returning here means the token step below runs only on a successful response.
        return
    } catch (e: com.google.android.libraries.identity.googleid.GoogleIdTokenParsingException) {
        activity.loadingDialog.dismiss()
        Log.e(activity.TAG, activity.getString(2131886319))
        return
    }

    // ── Extract Google tokens and hand off to Firebase ────────────────────
    try {
        // createFrom reads the Google ID token credential from the response's data Bundle, and
        // only its idToken is passed on.
        val googleUser = com.google.android.libraries.identity.googleid.GoogleIdTokenCredential.createFrom(credential.credential.data as Bundle)
        SignUpAct.signInWithGoogle(activity, googleUser.idToken)
    } catch (e: androidx.credentials.exceptions.GetCredentialException) {
        onSignInError(e)
    } catch (e: com.google.android.libraries.identity.googleid.GoogleIdTokenParsingException) {
        activity.loadingDialog.dismiss()
        Log.e(activity.TAG, activity.getString(2131886319))
    }
}
