/*
 * Runs the app under Robolectric as a console program rather than a test. It prepares the host,
 * finds the launcher activity in the manifest and loads its class by name. It then drives the
 * activity through its lifecycle, lets queued main-looper work finish and prints the view tree
 * depth first. show descends only into visible groups, so a hidden branch prints as one line.
 */
package host

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The app's start (`bash build.sh start`), not a test: starts the manifest's launcher activity, prints its screen. */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        Host.prepare()
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)
            ?: error("the manifest names no MAIN/LAUNCHER activity")
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(launch.component!!.className) as Class<Activity>
        // setup takes the activity through create, start, resume and visible. Idling afterwards
        // lets posted work, such as layout passes and listeners, run before anything is printed.
        val activity = Robolectric.buildActivity(type, launch).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        println("== ${type.name} (launcher of ${app.packageName}) shows:")
        show(activity.findViewById(android.R.id.content), "")
    }

    private fun show(v: View, indent: String) {
        // Ids with a zero top byte have no resource name, so they print nothing. A resource id
        // whose name cannot be looked up prints as a number.
        val id = if (v.id == View.NO_ID || v.id ushr 24 == 0) "" else runCatching { "#" + v.resources.getResourceEntryName(v.id) }.getOrDefault("#${v.id}")
        // A text view prints its text, and prints its hint only when the text is empty.
        val text = (v as? TextView)?.let { t -> " \"${t.text}\"" + if (t.text.isNullOrEmpty() && !t.hint.isNullOrEmpty()) " hint \"${t.hint}\"" else "" } ?: ""
        val vis = when (v.visibility) { View.VISIBLE -> ""; View.INVISIBLE -> " [invisible]"; else -> " [gone]" }
        println("$indent${v.javaClass.simpleName}$id$text$vis")
        // Children of invisible or gone groups are skipped.
        if (v is ViewGroup && v.visibility == View.VISIBLE) for (i in 0 until v.childCount) show(v.getChildAt(i), "$indent  ")
    }
}
