package app.signin

import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import androidx.credentials.CredentialManager
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import kotlinx.coroutines.launch
import psycho.wids.naka.startup.SignUpAct
import androidx.credentials.GetCredentialRequest

/**
 * When [internetAvailable] is true, shows the loading dialog, builds the [GetCredentialRequest] request and
 * launches [signInCoroutine]; otherwise shows a toast.
 */
suspend fun googleSignInCoroutine(internetAvailable: Boolean, activity: SignUpAct) {
    if (internetAvailable) {
        activity.loadingDialog.show()
        val credentialHelper = CredentialManager.create(activity)

        // Google ID option for the server client id
        val serverClientId = activity.getString(2131886207)
        // Fails fast with IllegalArgumentException, leaving the loading dialog shown.
        require(serverClientId.isNotEmpty()) { "serverClientId should not be empty" }
        val googleIdOption = GetGoogleIdOption.Builder().setServerClientId(serverClientId).setNonce(null).setFilterByAuthorizedAccounts(true).build()

        val request = GetCredentialRequest(listOf(googleIdOption))
        // Launched in the activity's lifecycle scope so the sign-in is cancelled if the activity
        // is destroyed.
        activity.lifecycleScope.launch {
            signInCoroutine(credentialHelper, activity, request)
        }
    } else {
        // No dialog was shown on this path, so nothing needs dismissing.
        Toast.makeText(activity, activity.getString(2131886330), Toast.LENGTH_SHORT).show()
    }
}
