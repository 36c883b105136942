/*
 * Exercises the settings screens and the push service, using two preference files. Each test
 * resets, signs in and, where needed, builds SettingsAct without idling. The preference getters
 * fetch the file again on every access, so each read sees the latest commit. The tests cover the
 * do-not-disturb switch, the external links, the message period chooser, logging out and
 * FCMService's rule for when to notify.
 */
package psycho.wids.naka

import android.app.ActivityManager
import android.app.ActivityManager.RunningAppProcessInfo
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.view.View
import androidx.core.os.bundleOf
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import psycho.wids.naka.main.util.FCMService
import psycho.wids.naka.set.MessageDuraAct
import psycho.wids.naka.set.SettingsAct
import psycho.wids.naka.startup.SignUpAct

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Holds the do_not_disturb_naka flag; the push test relies on the same key.
     */
    private val dnd get() = app.getSharedPreferences("DoNotDisturbSettings", Context.MODE_PRIVATE)
    /**
     * Holds the chosen message period under "duration".
     */
    private val period get() = app.getSharedPreferences("MessageSettings", Context.MODE_PRIVATE)

    @Before
    fun setUp() {
        reset()
        signIn()
    }

    private fun settings(): SettingsAct = Robolectric.buildActivity(SettingsAct::class.java).setup().get()

    @Test
    fun doNotDisturbShowsAndStoresTheSetting() {
        // Committed before the activity is built, so the switch shows it on create. A click flips
        // it and writes false back.
        dnd.edit().putBoolean("do_not_disturb_naka", true).commit()
        val switch = settings().binding.dndSwitch
        assertTrue(switch.isChecked)
        switch.performClick()
        assertFalse(dnd.getBoolean("do_not_disturb_naka", true))
    }

    @Test
    fun linksOpenTheirUrlsAndBackCloses() {
        val act = settings()
        // Each link button must open its URL string with ACTION_VIEW.
        for ((button, url) in listOf(R.id.privacy_button to R.string.privacy_policy_url,
                R.id.terms_button to R.string.term_of_serv_url, R.id.community_button to R.string.commu_valu_url)) {
            act.findViewById<View>(button).performClick()
            val intent = shadowOf(act).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, intent.action)
            assertEquals(act.getString(url), intent.dataString)
        }
        act.findViewById<View>(R.id.settings_back_button).performClick()
        assertTrue(act.isFinishing)
    }

    @Test
    fun messagePeriodShowsAndStoresTheChoice() {
        val act = settings()
        act.findViewById<View>(R.id.duration_button).performClick()
        val intent = shadowOf(act).nextStartedActivity
        assertEquals(MessageDuraAct::class.java.name, intent.component!!.className)
        // Written after the intent is captured but before MessageDuraAct is built, so the radio
        // group reads "weekly" on create. Clicking daily then writes "daily".
        period.edit().putString("duration", "weekly").commit()
        val dura = Robolectric.buildActivity(MessageDuraAct::class.java, intent).setup().get()
        assertEquals(R.id.weekly_radio, dura.binding.durationGroup.checkedRadioButtonId)
        dura.findViewById<View>(R.id.daily_radio).performClick()
        assertEquals("daily", period.getString("duration", null))
    }

    @Test
    fun logOutClearsEverythingAndOpensSignUp() {
        // Captured before logging out, to check afterwards that a new token replaced it.
        val token = FirebaseMessaging.getInstance().token.result
        dnd.edit().putBoolean("do_not_disturb_naka", true).commit()
        period.edit().putString("duration", "weekly").commit()
        val act = settings()
        act.findViewById<View>(R.id.log_out_button).performClick()
        // Logging out completes on other threads first, so the main looper is idled until
        // SignUpAct is started, for at most the timeout in waitFor.
        waitFor { shadowOf(act).peekNextStartedActivity() != null }
        val intent = shadowOf(act).nextStartedActivity
        assertEquals(SignUpAct::class.java.name, intent.component!!.className)
        // Only these two flags are compared, with any others masked out; together they clear the
        // back stack.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK,
            intent.flags and (Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK))
        assertNotEquals(token, FirebaseMessaging.getInstance().token.result)
        // Both preference files are emptied, the user is signed out and a toast confirms the log
        // out.
        assertTrue(dnd.all.isEmpty() && period.all.isEmpty())
        assertNull(FirebaseAuth.getInstance().currentUser)
        assertEquals(act.getString(R.string.log_out_successuful), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun pushMessagesNotifyOnlyInTheBackgroundWhenAllowed() {
        val processes = shadowOf(app.getSystemService(ActivityManager::class.java))
        // Sets a single process entry for this app, whose importance the service is expected to
        // check to tell foreground from background.
        fun importance(level: Int) = processes.setProcesses(listOf(RunningAppProcessInfo().also {
            it.processName = app.packageName
            it.importance = level
        }))
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        val service = Robolectric.setupService(FCMService::class.java)
        fun push() = service.onMessageReceived(RemoteMessage(bundleOf("title" to "Ann", "body" to "Hello")))
        // Nothing is posted in the foreground, nor in the background while do not disturb is on.
        importance(RunningAppProcessInfo.IMPORTANCE_FOREGROUND)
        push()
        importance(RunningAppProcessInfo.IMPORTANCE_CACHED)
        dnd.edit().putBoolean("do_not_disturb_naka", true).commit()
        push()
        assertEquals(0, notifications.allNotifications.size)
        dnd.edit().putBoolean("do_not_disturb_naka", false).commit()
        // In the background with do not disturb off, one notification shows the message's title
        // and body.
        push()
        val shown = notifications.allNotifications.single()
        assertEquals("Ann", shown.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Hello", shown.extras.getString(Notification.EXTRA_TEXT))
        // A second push straight after is suppressed. Moving lastNotifiedTime back by 600000 ms,
        // ten minutes, lets the next push through.
        push()
        assertEquals(1, notifications.allNotifications.size)
        service.lastNotifiedTime -= 600_000
        push()
        assertEquals(2, notifications.allNotifications.size)
    }
}
