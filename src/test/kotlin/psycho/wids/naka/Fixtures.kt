package psycho.wids.naka

import android.os.Looper
import androidx.credentials.playservices.CredentialProviderPlayServicesImpl
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.auth.GoogleAuthProvider
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.messaging.FirebaseMessaging
import org.robolectric.Shadows.shadowOf

/** The host's set-up and empty stand-ins, for every test's @Before. */
fun reset() {
    // This runs first; the resets then clear what earlier tests in the same sandbox left in the
    // singletons.
    host.Host.prepare()
    FirebaseAuth.resetForTests()
    FirebaseFirestore.resetForTests()
    FirebaseDatabase.resetForTests()
    FirebaseMessaging.resetForTests()
    CredentialProviderPlayServicesImpl.clearAccounts()
}

fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Idles the main looper until [done], for work that runs on other threads first (bounded). */
fun waitFor(done: () -> Boolean) {
    // After 10 seconds the check throws "timed out" instead of hanging the test.
    val end = System.currentTimeMillis() + 10_000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        idle()
        // The short sleep lets other threads progress between idles.
        Thread.sleep(10)
    }
}

/** A Google account on the device, signed in to Firebase. */
fun signIn(): FirebaseUser {
    CredentialProviderPlayServicesImpl.addAccount("ann@example.com", "Ann")
    val idToken = CredentialProviderPlayServicesImpl.issueIdToken("ann@example.com")
    FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential(idToken, null))
    // The sign-in task is not awaited; !! throws if currentUser is not set yet.
    return FirebaseAuth.getInstance().currentUser!!
}
