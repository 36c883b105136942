/*
 * Saves the user's choice of message duration to the activity's shared preferences whenever the
 * radio selection changes.
 */
package app.settings

import android.widget.RadioGroup
import psycho.wids.naka.R
import psycho.wids.naka.set.MessageDuraAct

class DurationChangeListener(
    private val activity: MessageDuraAct
) : RadioGroup.OnCheckedChangeListener {

    override fun onCheckedChanged(group: RadioGroup, checkedId: Int) {

        val editor = activity.prefs.edit()

        // Any other id falls through. The editor is still applied but has no changes, so the
        // stored value stays the same.
        when (checkedId) {
            R.id.daily_radio -> editor.putString("duration", "daily")
            R.id.weekly_radio -> editor.putString("duration", "weekly")
        }

        // apply writes the value asynchronously and does not report failure.
        editor.apply()
    }
}
