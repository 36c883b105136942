package app.account

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.credentials.CredentialProvider

/** Finds the credential provider that serves this device (kind 1: for getting and clearing credentials). */
class ProviderFactory(private val context: Context?, val kind: Int) {
    companion object {
        /**
         * From Android 14 on, the platform's Credential Manager when the device offers it; otherwise the first
         * available provider that the app's manifest declares (a service whose meta-data
         * "androidx.credentials.CREDENTIAL_PROVIDER_KEY" names a CredentialProvider class with a Context
         * constructor, such as the Google sign-in one); null when there is none.
         */
        @JvmStatic
        fun getBestProvider(factory: ProviderFactory): CredentialProvider? {
            // This throws if the factory was built without a context, because the lookup needs the
            // package manager.
            val context = factory.context!!
            // androidx.credentials' own provider for the platform service (a class it keeps internal).
            val platform = if (Build.VERSION.SDK_INT >= 34) listOf("androidx.credentials.CredentialProviderFrameworkImpl") else listOf()
            val flags = PackageManager.GET_META_DATA or PackageManager.GET_SERVICES
            // services is null when the manifest declares none, and orEmpty then leaves only the
            // platform candidate.
            val services = context.packageManager.getPackageInfo(context.packageName, flags).services.orEmpty()
            val declared = services.mapNotNull { it.metaData?.getString("androidx.credentials.CREDENTIAL_PROVIDER_KEY") }
            // The platform candidate goes first, so from Android 14 on it wins whenever it is
            // available.
            return (platform + declared)
                .mapNotNull { name ->
                    runCatching { Class.forName(name).getConstructor(Context::class.java).newInstance(context) }
                        .getOrNull() as? CredentialProvider
                }
                .firstOrNull { it.isAvailableOnDevice() }
        }
    }
}
