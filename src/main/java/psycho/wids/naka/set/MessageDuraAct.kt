/*
 * Shows a choice between a daily and a weekly message duration, preselected from the "duration"
 * entry in the MessageSettings preferences. onCreate inflates the layout, checks that each
 * required child exists, and wraps the root, back button and radio group in a MessageDuraBinding.
 * It then wires the back button to finish and hands later selection changes to
 * DurationChangeListener. If any lookup fails, the run block is left early and a
 * NullPointerException names the missing resource.
 */
package psycho.wids.naka.set

import android.content.SharedPreferences
import android.os.Bundle
import android.view.View
import android.widget.RadioGroup
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageButton
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.ViewCompat
import androidx.viewbinding.ViewBindings
import bindings.MessageDuraBinding
import com.google.android.material.radiobutton.MaterialRadioButton
import psycho.wids.naka.R
import app.settings.DurationChangeListener

class MessageDuraAct : AppCompatActivity() {
    lateinit var binding: MessageDuraBinding
    companion object{const val DEFAULT_REQUEST = 0}
    lateinit var prefs: SharedPreferences


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        val view = layoutInflater.inflate(R.layout.activity_message_dura, null, false)
        val layout = view as ConstraintLayout
        // Look up the required views; the first one missing is reported by its ID
        var missingId = R.id.dura_back_button
        // return@run only leaves this block and falls through to the throw below. The plain return
        // at the block's end leaves onCreate after a complete setup.
        run {
            val backButton = ViewBindings.findChildViewById<AppCompatImageButton>(view, R.id.dura_back_button) ?: return@run
            missingId = R.id.daily_radio
            ViewBindings.findChildViewById<MaterialRadioButton>(view, R.id.daily_radio) ?: return@run
            missingId = R.id.weekly_radio
            ViewBindings.findChildViewById<MaterialRadioButton>(view, R.id.weekly_radio) ?: return@run
            missingId = R.id.duration_group
            val durationGroup = ViewBindings.findChildViewById<RadioGroup>(view, R.id.duration_group) ?: return@run
            missingId = R.id.duration_options
            ViewBindings.findChildViewById<RelativeLayout>(view, R.id.duration_options) ?: return@run
            missingId = R.id.title
            ViewBindings.findChildViewById<TextView>(view, R.id.title) ?: return@run
            // Both radio buttons are checked for but not kept; the group is reached through
            // durationGroup.
            binding = MessageDuraBinding(layout, backButton, durationGroup, 27)
            setContentView(layout)

            // The listener returns the insets untouched and adds no padding, so under edge-to-edge
            // this view does not inset its content.
            ViewCompat.setOnApplyWindowInsetsListener(findViewById<View>(R.id.main)) { _, insets -> insets }

            binding.backButton.setOnClickListener {finish()}


            prefs = getSharedPreferences("MessageSettings", MODE_PRIVATE)
            val duration = prefs.getString("duration", "daily")
            // Any stored value other than "weekly" selects the daily button, including the default
            // "daily" used for a missing entry.
            if (duration == "weekly") {binding.durationGroup.check(R.id.weekly_radio)}
            else {binding.durationGroup.check(R.id.daily_radio)}
            // The listener is attached after the initial check, so restoring the saved choice does
            // not reach it.
            binding.durationGroup.setOnCheckedChangeListener(DurationChangeListener(this))
            return
        }
        throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(missingId))
    }

}
