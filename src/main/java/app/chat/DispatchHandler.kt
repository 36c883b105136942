/*
 * Bundles several callback interfaces into one class whose behaviour is picked by the integer kind
 * given at construction. create forwards to a Firebase component factory chosen by kind.
 * getEnvironmentInfo returns an app or device property chosen by kind, and then unwraps a
 * ResultHolder from a finished task. The window-insets, success, failure and consumer callbacks
 * behave the same whatever the kind, and get throws IllegalStateException on every call.
 */
package app.chat

import android.content.Context
import android.view.View
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.WindowInsetsCompat
import com.google.firebase.components.ComponentFactory
import androidx.core.util.Consumer
import com.google.firebase.components.ComponentContainer
import com.google.firebase.inject.Provider
import app.result.ResultHolder
import com.google.android.gms.tasks.Continuation
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.datatransport.TransportRegistrar
import com.google.firebase.firestore.FirestoreRegistrar

class DispatchHandler(val kind: Int) :
    OnFailureListener,
    OnSuccessListener<Any?>,
    ComponentFactory<Any?>,
    OnApplyWindowInsetsListener,
    Consumer<Any?>,
    Continuation<Any?, Task<Any?>>,
    Provider<Any?>
{
    override fun accept(value: Any?) {}

    /**
     * Every branch, else included, does the same thing. It pads the view by the system-bar insets
     * so content clears the status and navigation bars. It then returns the insets unconsumed, so
     * child views still receive them.
     */
    override fun onApplyWindowInsets(v: View, insets: WindowInsetsCompat): WindowInsetsCompat {
        when(kind) {
            11 -> {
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

    override fun onSuccess(result: Any?) {
    }

    override fun onFailure(e: Exception) {}

    override fun get(): Any? {
        throw IllegalStateException()
    }

    override fun create(container: ComponentContainer): Any? {
        // Each call builds a fresh registrar and indexes its component list. Kinds 8, 9 and 10
        // take TransportRegistrar components 2, 1 and 0, and any other kind takes
        // FirestoreRegistrar component 0. Which component sits at an index is decided by the
        // registrar's list order.
        return when(kind) {
            8 -> {
                TransportRegistrar().components[2].factory.create(container)
            }
            9 -> {
                TransportRegistrar().components[1].factory.create(container)
            }
            10 -> {
                TransportRegistrar().components[0].factory.create(container)
            }
            else -> {
                FirestoreRegistrar().components[0].factory.create(container)
            }
        }
    }

    fun getEnvironmentInfo(context: Context): String {
        // Result by kind: 16 gives the target SDK, 17 the minimum SDK, 18 the device type, and any
        // other kind the installer package name.
        when(this.kind) {
            16 -> {
                val applicationInfo = context.applicationInfo
                return if (applicationInfo != null) applicationInfo.targetSdkVersion.toString() else ""
            }
            17 -> {
                val applicationInfo = context.applicationInfo
                return if (applicationInfo != null) applicationInfo.minSdkVersion.toString() else ""
            }
            18 -> {
                val pm = context.packageManager
                // Checked in order and the first match wins, so a device reporting both television
                // and watch features yields tv. No match gives an empty string.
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
                // Spaces and slashes become underscores, so an installer named a b/c is returned
                // as a_b_c. A null installer name gives an empty string.
                return if (installerPackageName != null) installerPackageName.replace(' ', '_').replace('/', '_') else ""
            }
        }
    }

    override fun then(task: Task<Any?>): Task<Any?> {
        // As a Continuation, a successful task's result must be a ResultHolder or the cast throws
        // ClassCastException; its value becomes the result of a completed task.
        if (task.isSuccessful()) {
            val value = (task.result as ResultHolder).value
            return Tasks.forResult<Any?>(value)
        }
        // A failed task's exception is passed on in a new failed task.
        return Tasks.forException(task.exception!!)
    }

}
