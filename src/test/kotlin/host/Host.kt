package host

import android.content.ContentProvider
import android.content.Context
import android.content.pm.PackageManager
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowServiceManager

/** The host's part that Robolectric leaves out, and no more. Call it first in every test (@Before) and in the start. */
object Host {
    private var providersDone = false // per sandbox: this object is loaded once in each

    fun prepare() {
        val app = RuntimeEnvironment.getApplication()
        if (!providersDone) {
            // Android creates the manifest's providers at app start (higher initOrder first); Robolectric does not.
            // Once per sandbox: Picasso's and Firebase's singletons live on across the tests of one sandbox.
            val info = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS)
            // The providers array is null when the manifest declares none, hence orEmpty.
            for (p in info.providers.orEmpty().sortedByDescending { it.initOrder }) {
                @Suppress("UNCHECKED_CAST")
                Robolectric.setupContentProvider(Class.forName(p.name) as Class<ContentProvider>, p.authority)
            }
            // This is set only after every provider has started, so a throwing provider leaves it
            // false and the next call retries them all.
            providersDone = true
        }
        // Robolectric's framework credential service never answers; without it androidx.credentials uses the
        // provider that the manifest declares. Robolectric resets this after each test, so it is set every time.
        ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false)
    }
}
