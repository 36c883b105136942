package selection

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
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
import com.google.android.material.chip.ChipGroup
import psycho.wids.naka.R
import psycho.wids.naka.main.HomeAct

/**
 * Kind 21: the checked chip (its tag is the topic) puts that topic's chat into content_frame.
 */
class CheckedChangeListener(private val activity: HomeAct, private val kind: Int) :
    ChipGroup.OnCheckedStateChangeListener {
    override fun onCheckedChanged(group: ChipGroup, checkedIds: MutableList<Int>) {
        val checkedId = checkedIds.firstOrNull() ?: return
        val topic = group.findViewById<View>(checkedId).tag as String
        val fragment: Fragment = when (topic) {
            "business" -> BusinessFragment()
            "comedy" -> ComedyFragment()
            "entertainment" -> TopicMessagesFragment()
            "politics" -> PoliticsChatFragment()
            "science" -> ScienceChatFragment()
            "social" -> ChatFragment()
            "sports" -> SportsChatFragment()
            "tech" -> TechChatFragment()
            "travel" -> TravelChatFragment()
            else -> MessagesFragment()
        }
        val args = Bundle()
        args.putString("topic", topic)
        args.putString("username", activity.currentUsername)
        fragment.arguments = args
        activity.supportFragmentManager.beginTransaction().replace(R.id.content_frame, fragment).commit()
    }
}
