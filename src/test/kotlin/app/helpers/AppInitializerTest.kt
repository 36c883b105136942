package app.helpers

import android.content.ContextWrapper
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.exceptions.ClearCredentialProviderConfigurationException
import androidx.credentials.exceptions.NoCredentialException
import androidx.credentials.playservices.CredentialProviderPlayServicesImpl
import androidx.emoji2.text.EmojiCompat.MetadataRepoLoaderCallback
import androidx.emoji2.text.MetadataRepo
import app.account.AppInitializer
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import host.Host
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import psycho.wids.naka.startup.SignUpAct

@RunWith(RobolectricTestRunner::class)
class AppInitializerTest {
    private val context get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        Host.prepare()
        CredentialProviderPlayServicesImpl.clearAccounts()
    }

    @Test
    fun loadsEmojiMetadataOnItsOwnThread() {
        val done = CountDownLatch(1)
        var failure: Throwable? = null
        var thread = ""
        AppInitializer(context, 3).load(object : MetadataRepoLoaderCallback() {
            override fun onLoaded(metadataRepo: MetadataRepo) = done.countDown()
            override fun onFailed(throwable: Throwable?) {
                failure = throwable
                thread = Thread.currentThread().name
                done.countDown()
            }
        })
        assertTrue(done.await(10, TimeUnit.SECONDS))
        // This device has no emoji font provider.
        assertEquals("EmojiCompat font provider not available on this device.", failure!!.message)
        assertEquals("EmojiCompatInitializer", thread)
    }

    @Test
    fun packageManagerCalls() {
        val initializer = AppInitializer(context, 0)
        assertFalse(initializer.isCallerInstantApp())
        assertEquals(context.packageName, initializer.getPackageInfo2(0, context.packageName).packageName)
        assertEquals(context.packageName, initializer.getApplicationInfo2(0, context.packageName).packageName)
        assertThrows(PackageManager.NameNotFoundException::class.java) { initializer.getPackageInfo2(0, "no.such.app") }
    }

    @Test
    fun credentialsThroughTheBestProvider() = runBlocking {
        AppInitializer(context, 0).clearCredential(ClearCredentialStateRequest())
        val activity = Robolectric.buildActivity(SignUpAct::class.java).get()
        val request = GetCredentialRequest(listOf(GetGoogleIdOption.Builder().setServerClientId("c").setFilterByAuthorizedAccounts(false).build()))
        assertThrows(NoCredentialException::class.java) { runBlocking { AppInitializer.getCredential(activity, request) } }
        CredentialProviderPlayServicesImpl.addAccount("ann@example.com", "Ann")
        val response = AppInitializer.getCredential(activity, request) as GetCredentialResponse
        assertEquals("ann@example.com", GoogleIdTokenCredential.createFrom(response.credential.data).id)
    }

    @Test
    fun noProviderIsAConfigurationError() {
        shadowOf(context.packageManager).installPackage(PackageInfo().apply { packageName = "no.providers" })
        val bare = object : ContextWrapper(context) { override fun getPackageName() = "no.providers" }
        assertThrows(ClearCredentialProviderConfigurationException::class.java) {
            runBlocking { AppInitializer(bare, 0.toByte()).clearCredential(ClearCredentialStateRequest()) }
        }
    }

    @Test
    fun componentProvidersEachGiveOneSharedInstance() {
        val component = AppInitializer(context, 3).buildComponent()
        assertSame(context, component.contextProvider.get())
        val store = component.storeProvider.get()
        assertSame(store, component.storeProvider.get())
        assertSame(component.runtimeProvider.get(), component.runtimeProvider.get())
        val uploader = (component.runtimeProvider.get() as List<*>)[0] as List<*>
        assertSame(store, uploader[3])
        assertSame(component.executorProvider.get(), uploader[0])
        assertThrows(IllegalStateException::class.java) { AppInitializer().buildComponent() }
    }
}
