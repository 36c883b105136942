package listeners

import android.widget.CompoundButton
import psycho.wids.naka.set.SettingsAct

/**
 * Kind 1: stores the do-not-disturb switch under the key that FCMService reads.
 */
class SwitchChangeListener(private val activity: SettingsAct, private val kind: Int) :
    CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        activity.prefs.edit().putBoolean("do_not_disturb_naka", isChecked).apply()
    }
}
