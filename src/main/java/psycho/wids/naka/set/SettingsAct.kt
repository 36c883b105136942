/*
 * Builds the settings screen. It verifies the required views, stores seven of them in a
 * SettingsBinding, shows the do-not-disturb switch in its saved state and attaches listeners.
 * Every button uses the same listener class, SettingsClickListener, told apart only by the integer
 * it is created with, and the switch gets a SwitchChangeListener. The do-not-disturb value comes
 * from the same preference file and key that FCMService reads before posting a notification. A
 * missing view makes onCreate throw a NullPointerException naming it, and a root that is not a
 * RelativeLayout fails the cast with a ClassCastException.
 */
package psycho.wids.naka.set

import android.content.SharedPreferences
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageButton
import androidx.core.view.ViewCompat
import androidx.viewbinding.ViewBindings
import com.google.android.material.button.MaterialButton
import com.google.android.material.switchmaterial.SwitchMaterial
import com.google.firebase.auth.FirebaseAuth
import listeners.SwitchChangeListener
import app.settings.SettingsClickListener
import ui.SettingsBinding
import psycho.wids.naka.R

class SettingsAct : AppCompatActivity() {
    companion object{const val DEFAULT_REQUEST = 0}

    lateinit var binding: SettingsBinding
    lateinit var auth: FirebaseAuth
    lateinit var prefs: SharedPreferences

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        val view = layoutInflater.inflate(R.layout.activity_settings, null, false)
        // Look up the required views; the first one missing is reported by its ID
        var missingId = R.id.duration_button
        // Leaving this block through return@run skips the rest of the setup and reaches the throw.
        // Only the final return exits onCreate normally.
        run {
            val durationButton = ViewBindings.findChildViewById<MaterialButton>(view, R.id.duration_button) ?: return@run
            missingId = R.id.log_out_button
            val logOutButton = ViewBindings.findChildViewById<MaterialButton>(view, R.id.log_out_button) ?: return@run
            missingId = R.id.privacy_button
            val privacyButton = ViewBindings.findChildViewById<MaterialButton>(view, R.id.privacy_button) ?: return@run
            missingId = R.id.logo
            ViewBindings.findChildViewById<ImageView>(view, R.id.logo) ?: return@run
            missingId = R.id.links_group
            ViewBindings.findChildViewById<LinearLayout>(view, R.id.links_group) ?: return@run
            // The cast happens only after the first five lookups succeed, so a missing view among
            // those is reported before the root's type is checked.
            val layout = view as RelativeLayout
            missingId = R.id.community_button
            val communityButton = ViewBindings.findChildViewById<MaterialButton>(view, R.id.community_button) ?: return@run
            missingId = R.id.settings_back_button
            val backButton = ViewBindings.findChildViewById<AppCompatImageButton>(view, R.id.settings_back_button) ?: return@run
            missingId = R.id.dnd_switch
            val dndSwitch = ViewBindings.findChildViewById<SwitchMaterial>(view, R.id.dnd_switch) ?: return@run
            missingId = R.id.terms_button
            val termsButton = ViewBindings.findChildViewById<MaterialButton>(view, R.id.terms_button) ?: return@run
            missingId = R.id.title
            ViewBindings.findChildViewById<TextView>(view, R.id.title) ?: return@run
            // Logo, links group and title are checked for above but not stored. The binding keeps
            // only the views that receive listeners or state.
            val settingsBinding = SettingsBinding()
            settingsBinding.durationButton = durationButton
            settingsBinding.logOutButton = logOutButton
            settingsBinding.privacyButton = privacyButton
            settingsBinding.communityButton = communityButton
            settingsBinding.backButton = backButton
            settingsBinding.dndSwitch = dndSwitch
            settingsBinding.termsButton = termsButton
            binding = settingsBinding
            setContentView(layout)

            // Insets are passed back unchanged, and R.id.main gets no padding from them.
            ViewCompat.setOnApplyWindowInsetsListener(findViewById<View>(R.id.main)) { _, insets -> insets }

            auth = FirebaseAuth.getInstance()

            prefs = getSharedPreferences("DoNotDisturbSettings", MODE_PRIVATE)
            // A missing key reads as false, so the switch starts off.
            val naka_dnd = prefs.getBoolean("do_not_disturb_naka", false)
            binding.dndSwitch.isChecked = naka_dnd // Set switch state based on DND setting


            // Each button gets its own listener instance, and the integer from 0 to 5 is the only
            // thing that distinguishes them.
            binding.backButton.setOnClickListener (SettingsClickListener(this, 0))
            binding.privacyButton.setOnClickListener (SettingsClickListener(this, 1))
            binding.termsButton.setOnClickListener (SettingsClickListener(this, 2))
            binding.communityButton.setOnClickListener (SettingsClickListener(this, 3))
            binding.durationButton.setOnClickListener (SettingsClickListener(this, 4))
            binding.logOutButton.setOnClickListener (SettingsClickListener(this, 5))

            // This is set after isChecked, so the restored state does not trigger the listener.
            binding.dndSwitch.setOnCheckedChangeListener(SwitchChangeListener(this, 1))
            return
        }
        throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(missingId))
    }

}
