package app.chat

import android.content.Context
import android.view.View
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.WindowInsetsCompat
import com.google.firebase.components.ComponentFactory
import androidx.core.util.Consumer
import com.google.firebase.components.ComponentContainer
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.inject.Provider
import app.result.ResultHolder
import com.google.android.gms.tasks.Continuation
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.datatransport.TransportRegistrar
import com.google.firebase.firestore.FirestoreRegistrar
import psycho.wids.naka.set.MessageDuraAct
import psycho.wids.naka.set.SettingsAct
import psycho.wids.naka.startup.OnbardAct
import psycho.wids.naka.startup.SignUpAct

/**
 * One class serves many callback roles; kind selects the behaviour within each interface method.
 */
class DispatchHandler(val kind: Int) :
    OnFailureListener,
    OnSuccessListener<Any?>,
    ComponentFactory<Any?>,
    OnApplyWindowInsetsListener,
    Consumer<Any?>,
    Continuation<Any?, Task<Any?>>,
    Provider<Any?>
{
    override fun accept(p0: Any?) {}

    // Every kind pads the view by the system bar insets and returns them unconsumed, so child
    // views still receive them.
    override fun onApplyWindowInsets(v: View, insets: WindowInsetsCompat): WindowInsetsCompat {
        when(kind) {
            11 -> {
                val DEFAULT_REQUEST = MessageDuraAct.DEFAULT_REQUEST
                val systemBars = insets.getInsets(
                    WindowInsetsCompat.Type.systemBars()
                )
                v.setPadding(
                    systemBars.left,
                    systemBars.top,
                    systemBars.right,
                    systemBars.bottom
                )
                return insets
            }
            12 -> {
                val DEFAULT_REQUEST = SettingsAct.DEFAULT_REQUEST
                val systemBars = insets.getInsets(
                    WindowInsetsCompat.Type.systemBars()
                )
                v.setPadding(
                    systemBars.left,
                    systemBars.top,
                    systemBars.right,
                    systemBars.bottom
                )
                return insets
            }
            14 -> {
                val DEFAULT_REQUEST = OnbardAct.DEFAULT_REQUEST
                val systemBars = insets.getInsets(
                    WindowInsetsCompat.Type.systemBars()
                )
                v.setPadding(
                    systemBars.left,
                    systemBars.top,
                    systemBars.right,
                    systemBars.bottom
                )
                return insets
            }
            else -> {
                val DEFAULT_REQUEST = SignUpAct.DEFAULT_REQUEST
                val systemBars = insets.getInsets(
                    WindowInsetsCompat.Type.systemBars()
                )
                v.setPadding(
                    systemBars.left,
                    systemBars.top,
                    systemBars.right,
                    systemBars.bottom
                )
                return insets
            }
        }
    }

    override fun onSuccess(p0: Any?) {
        val firestore = p0 as? DocumentReference
    }

    override fun onFailure(p0: Exception) {}

    // Always throws; this provider role is never expected to yield a value.
    override fun get(): Any? {
        throw IllegalStateException()
    }

    // Kinds 8 to 10 pick a transport component factory; every other kind builds the Firestore
    // component.
    override fun create(container: ComponentContainer): Any? {
        return when(kind) {
            8 -> {
                val component = TransportRegistrar().components[2].factory.create(container)
                component
            }
            9 -> {
                val component = TransportRegistrar().components[1].factory.create(container)
                component
            }
            10 -> {
                val component = TransportRegistrar().components[0].factory.create(container)
                component
            }
            else -> {
                val component = FirestoreRegistrar().components[0].factory.create(container)
                component
            }
        }
    }

    fun getEnvironmentInfo(context: Context): String {
        when(this.kind) {
            16 -> {
                val applicationInfo = context.applicationInfo
                // Returns an empty string when application info is absent.
                return if (applicationInfo != null) applicationInfo.targetSdkVersion.toString() else ""
            }
            17 -> {
                val applicationInfo = context.applicationInfo
                return if (applicationInfo != null) applicationInfo.minSdkVersion.toString() else ""
            }
            // Checked in order, so a device reporting several features gets the first match; a
            // plain phone yields an empty string.
            18 -> {
                val pm = context.packageManager
                if (pm.hasSystemFeature("android.hardware.type.television")) {
                    return "tv"
                } else if (pm.hasSystemFeature("android.hardware.type.watch")) {
                    return "watch"
                } else if (pm.hasSystemFeature("android.hardware.type.automotive")) {
                    return "auto"
                } else if (pm.hasSystemFeature("android.hardware.type.embedded")) {
                    return "embedded"
                } else {
                    return ""
                }
            }
            else -> {
                val pm = context.packageManager
                val packageName = context.packageName
                val installerPackageName = pm.getInstallerPackageName(packageName)
                // Empty when no installer is recorded, for example for sideloaded installs.
                return if (installerPackageName != null) installerPackageName.replace(' ', '_').replace('/', '_') else ""
            }
        }
    }

    // Unwraps the held value into a completed task; on failure the original exception is
    // propagated, and it must be non-null.
    override fun then(p0: Task<Any?>): Task<Any?> {
        if (p0.isSuccessful()) {
            val headers = (p0.result as ResultHolder).value
            return Tasks.forResult<Any?>(headers)
        }
        return Tasks.forException(p0.exception!!)
    }

}
