/*
 * Drives the home screen end to end under Robolectric, against the Firebase instances that reset
 * clears. Each test starts from reset and a signed-in Google account. It then stores a username
 * unless told not to, builds HomeAct and idles the main looper, so Firestore and Realtime Database
 * callbacks land before the assertions. The tests cover the default chat, the username dialog, the
 * topic chips, the poll panel and the settings link.
 */
package psycho.wids.naka

import android.Manifest
import android.view.View
import android.widget.RadioButton
import app.chat.BusinessFragment
import app.chat.ChatFragment
import app.chat.ComedyFragment
import app.chat.MessagesFragment
import app.chat.PoliticsChatFragment
import app.chat.ScienceChatFragment
import app.chat.SportsChatFragment
import app.chat.TechChatFragment
import app.chat.TopicMessagesFragment
import app.chat.TravelChatFragment
import app.poll.PollFragment
import app.poll.UsernameFragment
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.firestore.FirebaseFirestore
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import psycho.wids.naka.main.HomeAct
import psycho.wids.naka.set.SettingsAct

@RunWith(RobolectricTestRunner::class)
class HomeTest {
    private val firestore get() = FirebaseFirestore.getInstance()
    private val database get() = FirebaseDatabase.getInstance()
    /**
     * Set in setUp from the signed-in user and used as the document key under users and votes.
     */
    private lateinit var uid: String

    @Before
    fun setUp() {
        reset()
        uid = signIn().uid
    }

    /**
     * The username is written before the activity is built, so HomeAct finds it on first load.
     * Passing null leaves the user without a name, which brings up the username dialog.
     */
    private fun home(username: String? = "ann"): HomeAct {
        if (username != null) firestore.collection("users").document(uid).set(hashMapOf("username" to username))
        return Robolectric.buildActivity(HomeAct::class.java).setup().visible().get().also { idle() }
    }

    /**
     * The fragment in content_frame, asserted non-null because every home is expected to show a
     * chat.
     */
    private fun HomeAct.chat() = supportFragmentManager.findFragmentById(R.id.content_frame)!!

    @Test
    fun opensHomeWithTheGeneralChat() {
        val act = home()
        assertTrue(act.chat() is MessagesFragment)
        assertEquals("general", act.chat().requireArguments().getString("topic"))
        // One chip per topic, ten in all, matching the topics listed in
        // eachChipShowsItsTopicsChat.
        assertEquals(10, act.binding.chipGroup.childCount)
        assertEquals(View.VISIBLE, act.binding.avatar.visibility)
        // Home is expected to ask for the notification permission when it opens.
        assertArrayEquals(arrayOf(Manifest.permission.POST_NOTIFICATIONS),
            shadowOf(act).lastRequestedPermission.requestedPermissions)
    }

    @Test
    fun choosesAUsername() {
        // A name already held by another uid, so that entering it triggers the taken error.
        firestore.collection("usernames").document("taken_name").set(hashMapOf("uid" to "someone"))
        val act = home(null)
        val dialog = act.supportFragmentManager.findFragmentByTag("username") as UsernameFragment
        // Every bad name must leave OK disabled. "ab" is checked only for that; the other three
        // must also show their own error message.
        for ((name, error) in listOf("ab" to null, "bad name!" to "Only letters, numbers, and underscores are allowed",
                "sassy" to "Username contains prohibited words", "taken_name" to "Username is already taken")) {
            dialog.usernameEditText.setText(name)
            idle()
            assertFalse(name, dialog.okButton.isEnabled)
            if (error != null) assertEquals(error, dialog.usernameEditText.error?.toString())
        }
        dialog.usernameEditText.setText("fresh_name")
        idle()
        assertTrue(dialog.okButton.isEnabled)
        // Accepting must write the name in two places: under usernames, keyed by name and pointing
        // to the uid, and in the user's own document. It must also dismiss the dialog and pass the
        // name to the chat's arguments.
        dialog.okButton.performClick()
        idle()
        assertEquals(uid, firestore.collection("usernames").document("fresh_name").get().result.getString("uid"))
        assertEquals("fresh_name", firestore.collection("users").document(uid).get().result.getString("username"))
        assertFalse(dialog.isAdded)
        assertEquals("fresh_name", act.chat().requireArguments().getString("username"))
    }

    @Test
    fun eachChipShowsItsTopicsChat() {
        val act = home()
        val chats = listOf("business" to BusinessFragment::class, "comedy" to ComedyFragment::class,
            "entertainment" to TopicMessagesFragment::class, "politics" to PoliticsChatFragment::class,
            "science" to ScienceChatFragment::class, "social" to ChatFragment::class, "sports" to SportsChatFragment::class,
            "tech" to TechChatFragment::class, "travel" to TravelChatFragment::class, "general" to MessagesFragment::class)
        for ((topic, type) in chats) {
            act.binding.chipGroup.findViewWithTag<View>(topic).performClick()
            idle()
            assertEquals(type, act.chat()::class)
            assertEquals(topic, act.chat().requireArguments().getString("topic"))
        }
    }

    @Test
    fun answersThePendingPoll() {
        // The poll exists and this user's votes node marks currentPoll as pending, so home should
        // show the poll panel.
        database.getReference("polls").child("currentPoll")
            .setValue(mapOf("question" to "Tea or coffee?", "options" to listOf("Tea", "Coffee")))
        database.getReference("votes").child(uid).child("currentPoll").setValue(true)
        val act = home()
        val poll = act.supportFragmentManager.findFragmentById(R.id.fragmentContainer) as PollFragment
        assertEquals(View.VISIBLE, act.binding.fragmentContainer.visibility)
        assertEquals("Tea or coffee?", poll.pollQuestion.text.toString())
        assertEquals(listOf("Tea", "Coffee"), (0 until poll.optionsGroup.childCount).map {
            (poll.optionsGroup.getChildAt(it) as RadioButton).text.toString() })
        val votes = database.getReference("polls").child("currentPoll").child("votes")
        // Voting with no option chosen writes nothing.
        poll.voteButton.performClick()
        assertNull(votes.get().result.value)
        // Choosing the second option and voting stores "Coffee" under this uid and hides the
        // panel.
        poll.optionsGroup.getChildAt(1).performClick()
        poll.voteButton.performClick()
        idle()
        assertEquals("Coffee", votes.child(uid).get().result.value)
        assertEquals(View.GONE, act.binding.fragmentContainer.visibility)
        // A closed Home's votes listener goes with it, so a later poll reaches only the open one.
        Robolectric.buildActivity(HomeAct::class.java).setup().also { idle() }.destroy()
        database.getReference("votes").child(uid).child("nextPoll").setValue(true)
        idle()
        assertEquals(View.VISIBLE, act.binding.fragmentContainer.visibility)
    }

    @Test
    fun avatarOpensSettings() {
        val act = home()
        // Clicking the avatar starts SettingsAct.
        act.binding.avatar.performClick()
        assertEquals(SettingsAct::class.java.name, shadowOf(act).nextStartedActivity.component!!.className)
    }
}
