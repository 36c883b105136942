/*
 * Checks that DispatchHandler, built from an integer kind, serves as several callback types at
 * once. It acts as a window insets listener, task success and failure listener, consumer,
 * supplier, component factory, environment info reader and task continuation. The kind picks the
 * behaviour a call takes, so each test passes the kinds that matter to one interface. Robolectric
 * supplies the views, the package manager and the Firebase instances it needs.
 */
package app.helpers

import android.view.View
import androidx.core.graphics.Insets
import androidx.core.view.WindowInsetsCompat
import app.chat.DispatchHandler
import app.result.ResultHolder
import com.google.android.datatransport.TransportFactory
import com.google.android.gms.tasks.Tasks
import com.google.firebase.components.ComponentContainer
import com.google.firebase.components.Qualified
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.inject.Deferred
import com.google.firebase.inject.Provider
import host.Host
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DispatchHandlerTest {
    private val context get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = Host.prepare()

    @Test
    fun padsTheViewByTheSystemBarsForAnyKind() {
        // Each side gets a different inset (1, 2, 3, 4), so a mismatch between a padding edge and
        // its system bar inset would show.
        val insets = WindowInsetsCompat.Builder().setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(1, 2, 3, 4)).build()
        // 99 is not one of the other kinds, and the padding is expected for it too, so this
        // behaviour does not depend on kind.
        for (kind in listOf(11, 12, 14, 99)) {
            val view = View(context)
            assertSame(insets, DispatchHandler(kind).onApplyWindowInsets(view, insets))
            assertEquals(listOf(1, 2, 3, 4), listOf(view.paddingLeft, view.paddingTop, view.paddingRight, view.paddingBottom))
        }
    }

    @Test
    fun successAndFailureListenersTakeAnyResult() {
        // The listener gets a plain string rather than a document; the test passes as long as
        // nothing throws.
        Tasks.forResult<Any?>("not a document").addOnSuccessListener(DispatchHandler(17))
        DispatchHandler(10).onSuccess(null)
        DispatchHandler(18).onFailure(RuntimeException("ignored"))
        DispatchHandler(3).accept(Any())
        // Kind 0 is expected to have no supplier behaviour, so get throws IllegalStateException.
        assertThrows(IllegalStateException::class.java) { DispatchHandler(0).get() }
    }

    @Test
    fun createsTheComponents() {
        // The container answers every provider request with the application context and refuses
        // deferred and set lookups, so create may use nothing but plain providers.
        val container = object : ComponentContainer {
            @Suppress("UNCHECKED_CAST")
            override fun <T> getProvider(q: Qualified<T>): Provider<T> = Provider { context as T }
            override fun <T> getDeferred(q: Qualified<T>): Deferred<T> = throw UnsupportedOperationException()
            override fun <T> setOfProvider(q: Qualified<T>): Provider<Set<T>> = throw UnsupportedOperationException()
        }
        // Kind 0 yields the shared Firestore instance, and kinds 8 to 10 each yield a
        // TransportFactory.
        assertSame(FirebaseFirestore.getInstance(), DispatchHandler(0).create(container))
        for (kind in 8..10) assertTrue(DispatchHandler(kind).create(container) is TransportFactory)
    }

    @Test
    fun environmentInfo() {
        // Kinds 16 and 17 report the target and minimum SDK versions as text.
        assertEquals(context.applicationInfo.targetSdkVersion.toString(), DispatchHandler(16).getEnvironmentInfo(context))
        assertEquals(context.applicationInfo.minSdkVersion.toString(), DispatchHandler(17).getEnvironmentInfo(context))
        // Kind 18 returns an empty string until the watch feature is declared, and "watch" after
        // that.
        assertEquals("", DispatchHandler(18).getEnvironmentInfo(context))
        shadowOf(context.packageManager).setSystemFeature("android.hardware.type.watch", true)
        assertEquals("watch", DispatchHandler(18).getEnvironmentInfo(context))
        assertEquals("", DispatchHandler(19).getEnvironmentInfo(context))
        // Kind 19 returns an empty string while no installer is set. It then returns the installer
        // name with the space and the slash turned into underscores: "my store/app" becomes
        // "my_store_app".
        context.packageManager.setInstallerPackageName(context.packageName, "my store/app")
        assertEquals("my_store_app", DispatchHandler(19).getEnvironmentInfo(context))
    }

    @Test
    fun thenUnwrapsTheHeldValueOrPassesTheFailureOn() {
        // then unwraps a ResultHolder to its value and passes a failed task's exception through as
        // the same instance.
        assertEquals("v", DispatchHandler(0).then(Tasks.forResult<Any?>(ResultHolder("v"))).result)
        val failure = IllegalStateException("x")
        assertSame(failure, DispatchHandler(0).then(Tasks.forException(failure)).exception)
    }
}
