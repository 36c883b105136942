// Stands in for androidx.credentials.playservices.CredentialProviderMetadataHolder (credentials-play-services-auth
// is not served): the do-nothing service whose manifest entry carries the meta-data
// androidx.credentials.CREDENTIAL_PROVIDER_KEY = androidx.credentials.playservices.CredentialProviderPlayServicesImpl,
// which is how androidx.credentials finds its provider before Android 14's framework service.
package androidx.credentials.playservices

import android.app.Service
import android.content.Intent
import android.os.IBinder

class CredentialProviderMetadataHolder : Service() {
    override fun onBind(intent: Intent?): IBinder? = null
}
