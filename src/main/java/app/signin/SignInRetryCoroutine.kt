/*
 * Runs the second Google credential attempt started by signInCoroutine. It requests a credential
 * and passes the parsed ID token to SignUpAct.signInWithGoogle; on failure it dismisses the
 * loading dialog and logs. Its error handler matches the same message substrings as
 * signInCoroutine's but has no retry branch, so no further request can start from here.
 */
package app.signin

import android.os.Bundle
import android.util.Log
import android.widget.Toast
import androidx.credentials.CredentialManager
import psycho.wids.naka.startup.SignUpAct
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse

/**
 * Used by [signInCoroutine] for its retry request.
 * Same as [signInCoroutine] but without the retry branch.
 */
suspend fun signInRetryCoroutine(
    credentialHelper: CredentialManager,
    activity: SignUpAct,
    request: GetCredentialRequest,
) {
    fun onSignInError(e: Throwable) {
        activity.loadingDialog.dismiss()
        Log.e(activity.TAG, activity.getString(2131886315))
        val msg = e.message
        // The first matching substring wins; a null message, or one matching none, gets no toast
        // or dialog beyond the dismiss and the log.
        when {
            msg != null && msg.contains(activity.getString(2131886321)) ->
                Toast.makeText(activity, activity.getString(2131886316), Toast.LENGTH_SHORT).show()

            msg != null && msg.contains(activity.getString(2131886320)) ->
                Toast.makeText(activity, activity.getString(2131886317), Toast.LENGTH_SHORT).show()

            msg != null && msg.contains(activity.getString(2131886322)) ->
                SignUpAct.showInfoDialog(activity)
        }
    }

    val credential: GetCredentialResponse = try {
        credentialHelper.getCredential(activity, request)
    } catch (e: androidx.credentials.exceptions.GetCredentialException) {
        onSignInError(e)
        // Returning ends the attempt so the parsing below only sees a real response.
        return
    } catch (e: com.google.android.libraries.identity.googleid.GoogleIdTokenParsingException) {
        activity.loadingDialog.dismiss()
        Log.e(activity.TAG, activity.getString(2131886319))
        return
    }

    try {
        // Only the idToken from the parsed Google credential reaches signInWithGoogle.
        val googleUser = com.google.android.libraries.identity.googleid.GoogleIdTokenCredential.createFrom(credential.credential.data as Bundle)
        SignUpAct.signInWithGoogle(activity, googleUser.idToken)
    } catch (e: androidx.credentials.exceptions.GetCredentialException) {
        onSignInError(e)
    } catch (e: com.google.android.libraries.identity.googleid.GoogleIdTokenParsingException) {
        activity.loadingDialog.dismiss()
        Log.e(activity.TAG, activity.getString(2131886319))
    }
}
