// Stands in for androidx.credentials.playservices.CredentialProviderPlayServicesImpl (credentials-play-services-auth
// and Google Play services are not served): a plain Google sign-in service for the Credential Manager. It holds
// the Google accounts that a test or a try adds (addAccount). For a request with a GetGoogleIdOption it answers a
// googleid GoogleIdTokenCredential for the first account that counts, with a JWT-shaped ID token (GoogleIdTokens)
// carrying the option's nonce; with filterByAuthorizedAccounts only accounts that signed in before through this
// provider count. With no account it fails like a device without one: NoCredentialException.
// Tests: addAccount(email, displayName), issueIdToken(email), clearAccounts().
package androidx.credentials.playservices

import android.content.Context
import android.net.Uri
import android.os.CancellationSignal
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CreateCredentialRequest
import androidx.credentials.CreateCredentialResponse
import androidx.credentials.CredentialManagerCallback
import androidx.credentials.CredentialProvider
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.exceptions.ClearCredentialException
import androidx.credentials.exceptions.CreateCredentialException
import androidx.credentials.exceptions.CreateCredentialNoCreateOptionException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.NoCredentialException
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import java.util.concurrent.Executor

class CredentialProviderPlayServicesImpl(context: Context) : CredentialProvider {

    /**
     * Always true here, while the real provider first checks that Google Play services is
     * available.
     */
    override fun isAvailableOnDevice(): Boolean = true

    override fun onGetCredential(
        context: Context,
        request: GetCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<GetCredentialResponse, GetCredentialException>
    ) {
        if (cancellationSignal?.isCanceled == true) return
        val option = request.credentialOptions.filterIsInstance<GetGoogleIdOption>().firstOrNull()
        // Takes the first matching account without an account chooser, unlike Google Play
        // services, which lets the user pick.
        val account = if (option == null) null else synchronized(accounts) {
            accounts.values.firstOrNull { !option.filterByAuthorizedAccounts || it.email in authorized }
                ?.also { authorized.add(it.email) }
        }
        if (option == null || account == null) {
            executor.execute { callback.onError(NoCredentialException("No credentials available")) }
            return
        }
        val idToken = GoogleIdTokens.issue(
            account.email, account.displayName, account.photoUrl, option.serverClientId, option.nonce
        )
        val credential = GoogleIdTokenCredential.Builder()
            .setId(account.email)
            .setIdToken(idToken)
            .setDisplayName(account.displayName)
            .setProfilePictureUri(account.photoUrl?.let { Uri.parse(it) })
            .build()
        executor.execute { callback.onResult(GetCredentialResponse(credential)) }
    }

    override fun onCreateCredential(
        context: Context,
        request: CreateCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException>
    ) {
        // Google sign-in only reads accounts; it saves no credentials.
        executor.execute { callback.onError(CreateCredentialNoCreateOptionException("No create options available.")) }
    }

    override fun onClearCredential(
        request: ClearCredentialStateRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<Void?, ClearCredentialException>
    ) {
        if (cancellationSignal?.isCanceled == true) return
        executor.execute { callback.onResult(null) }
    }

    private class Account(val email: String, val displayName: String?, val photoUrl: String?)

    companion object {
        private val accounts = LinkedHashMap<String, Account>()
        private val authorized = HashSet<String>()

        /** Test hook: puts a Google account on the device; authorized = it signed in to this app before. */
        @JvmStatic
        @JvmOverloads
        fun addAccount(email: String, displayName: String? = null, photoUrl: String? = null, authorized: Boolean = false) {
            synchronized(accounts) {
                accounts[email] = Account(email, displayName, photoUrl)
                if (authorized) this.authorized.add(email) else this.authorized.remove(email)
            }
        }

        /** Test hook: a Google ID token for an added account, as the sign-in would hand it out. */
        @JvmStatic
        fun issueIdToken(email: String): String {
            val account = synchronized(accounts) { accounts[email] } ?: throw IllegalStateException("No account $email")
            return GoogleIdTokens.issue(account.email, account.displayName, account.photoUrl, null, null)
        }

        /** Test hook: removes every account and authorization. */
        @JvmStatic
        fun clearAccounts() {
            synchronized(accounts) {
                accounts.clear()
                authorized.clear()
            }
        }
    }
}
