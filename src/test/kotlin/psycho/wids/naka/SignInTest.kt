/*
 * Robolectric tests that drive SignUpAct's Google sign-in, either by clicking its button or by
 * running signInCoroutine directly. The network check passes only after online() starts a local
 * HTTP server, and tearDown stops it. Credentials come from the Play services provider's account
 * list or from a delegated CredentialManager whose getCredential answers with a given response or
 * exception. Each test then checks the toast, the dialog, the started activity, the log and the
 * FirebaseAuth and Firestore state.
 */
package psycho.wids.naka

import android.content.Context
import android.os.Bundle
import android.view.View
import androidx.credentials.CredentialManager
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialInterruptedException
import androidx.credentials.exceptions.GetCredentialUnknownException
import androidx.credentials.playservices.CredentialProviderPlayServicesImpl
import androidx.lifecycle.lifecycleScope
import app.signin.signInCoroutine
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.google.android.libraries.identity.googleid.GoogleIdTokenParsingException
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.messaging.FirebaseMessaging
import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import psycho.wids.naka.main.HomeAct
import psycho.wids.naka.startup.SignUpAct
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
class SignInTest {
    /**
     * Stays null until online() runs. tearDown stops it so the next test's online() can bind port
     * 8765 again.
     */
    private var server: HttpServer? = null

    @Before
    fun setUp() = reset()

    @After
    fun tearDown() = server?.stop(0) ?: Unit

    /** The connectivity check's URL answers 200. */
    private fun online() {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 8765), 0).apply {
            // Every path gets 200, and the length -1 means the response has no body.
            createContext("/") { it.sendResponseHeaders(200, -1); it.close() }
            start()
        }
    }

    private fun signUpAct(): SignUpAct = Robolectric.buildActivity(SignUpAct::class.java).setup().get()

    private fun clickSignUp(act: SignUpAct) = act.findViewById<View>(R.id.google_sign_in_button).performClick()

    /** Runs signInCoroutine with a Credential Manager that answers with [answer]. */
    private fun signInWith(act: SignUpAct, answer: () -> GetCredentialResponse) {
        // Delegates every CredentialManager call to the real one except getCredential, which
        // returns answer() or throws whatever answer throws.
        val manager = object : CredentialManager by CredentialManager.create(act) {
            override suspend fun getCredential(context: Context, request: GetCredentialRequest) = answer()
        }
        val option = GetGoogleIdOption.Builder().setServerClientId("id").build()
        // The dialog is shown first, so the assertion below proves that signInCoroutine dismissed
        // it on this path.
        act.loadingDialog.show()
        act.lifecycleScope.launch { signInCoroutine(manager, act, GetCredentialRequest(listOf(option))) }
        idle()
        assertFalse(act.loadingDialog.isShowing)
    }

    @Test
    fun offlineShowsTheNoInternetToast() {
        val act = signUpAct()
        clickSignUp(act)
        // No server is running, so the connectivity check fails and a toast is the only outcome to
        // wait for.
        waitFor { ShadowToast.getLatestToast() != null }
        assertEquals(act.getString(R.string.no_internet), ShadowToast.getTextOfLatestToast())
        assertFalse(act.loadingDialog.isShowing)
        // Failing offline must not navigate anywhere.
        assertNull(shadowOf(act).peekNextStartedActivity())
    }

    @Test
    fun signInEndsAtHomeWithTheTokenStored() {
        online()
        // The provider now has one account, so getCredential returns a signed ID token for it,
        // which FirebaseAuth accepts.
        CredentialProviderPlayServicesImpl.addAccount("ann@example.com", "Ann")
        val act = signUpAct()
        clickSignUp(act)
        waitFor { shadowOf(act).peekNextStartedActivity() != null }
        assertEquals(HomeAct::class.java.name, shadowOf(act).nextStartedActivity.component!!.className)
        assertTrue(act.isFinishing)
        // currentUser is non-null only if signInWithCredential verified the token.
        val uid = FirebaseAuth.getInstance().currentUser!!.uid
        val user = FirebaseFirestore.getInstance().collection("users").document(uid).get().result
        // The user's document is keyed by the Firebase uid and must hold the current FCM token and
        // the activity's model.
        assertEquals(FirebaseMessaging.getInstance().token.result, user.getString("fcmToken"))
        assertEquals(act.model, user.getString("model"))
    }

    @Test
    fun signInErrorsTakeTheBranchTheirMessageSelects() {
        val act = signUpAct()
        signInWith(act) { throw GetCredentialCancellationException("Sign-in cancelled by the user.") }
        assertEquals(act.getString(R.string.sign_in_cancelled), ShadowToast.getTextOfLatestToast())
        signInWith(act) { throw GetCredentialInterruptedException("The request was interrupted.") }
        assertEquals(act.getString(R.string.sign_in_interrupted), ShadowToast.getTextOfLatestToast())
        signInWith(act) { throw GetCredentialUnknownException("Sign-in is temporarily blocked.") }
        // An unknown error shows a dialog instead of a toast, and its ok button must close it.
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(dialog.isShowing)
        dialog.findViewById<View>(R.id.ok_button).performClick()
        assertFalse(dialog.isShowing)
        // The next two answers, a token parsing failure and a Google-typed CustomCredential with
        // an empty Bundle, must add no toast.
        val toasts = ShadowToast.shownToastCount()
        signInWith(act) { throw GoogleIdTokenParsingException(IllegalStateException("bad token")) }
        signInWith(act) { GetCredentialResponse(CustomCredential(GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL, Bundle())) }
        assertEquals(toasts, ShadowToast.shownToastCount())
        // No account on the device: "No credentials available" selects the one retry, which fails the same way
        online()
        clickSignUp(act)
        // Counts this activity's log entries whose message equals the sign_in_error string.
        val failures = { ShadowLog.getLogsForTag(act.TAG).count { it.msg == act.getString(R.string.sign_in_error) } }
        val before = failures()
        // One failure comes from the first request and one from its retry.
        waitFor { failures() == before + 2 }
        idle()
        // After idling, the count must still be exactly two, so no further retry ran.
        assertEquals(before + 2, failures())
        assertFalse(act.loadingDialog.isShowing)
        assertNull(FirebaseAuth.getInstance().currentUser)
    }

    @Test
    fun failedFirebaseSignInShowsAuthFailed() {
        val act = signUpAct()
        signInWith(act) {
            // The token "forged" has no dots, so GoogleIdTokens.verify finds one part instead of
            // three and returns null. FirebaseAuth then fails the task with
            // FirebaseAuthInvalidCredentialsException.
            GetCredentialResponse(GoogleIdTokenCredential.Builder().setId("ann@example.com").setIdToken("forged").build())
        }
        assertEquals(act.getString(R.string.auth_failed), ShadowToast.getTextOfLatestToast())
        assertNull(FirebaseAuth.getInstance().currentUser)
        assertNull(shadowOf(act).peekNextStartedActivity())
    }
}
