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

/**
 * Settings screen holding the do-not-disturb switch and the buttons that lead to other actions.
 */
class SettingsAct : AppCompatActivity() {
    companion object{const val DEFAULT_REQUEST = 0}

    lateinit var binding: SettingsBinding
    lateinit var auth: FirebaseAuth
    lateinit var prefs: SharedPreferences

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        val view = layoutInflater.inflate(2131558431, null, false)
        // Look up the required views; the first one missing is reported by its ID
        var missingId = 2131361932
        // Views are looked up in a fixed order and missingId is updated before each one, so the
        // error names the first absent view.
        run {
            val firstButton = ViewBindings.findChildViewById<MaterialButton>(view, 2131361932) ?: return@run
            missingId = 2131362001
            val secondButton = ViewBindings.findChildViewById<MaterialButton>(view, 2131362001) ?: return@run
            missingId = 2131362033
            val thirdButton = ViewBindings.findChildViewById<MaterialButton>(view, 2131362033) ?: return@run
            missingId = 2131362048
            // The image view and linear layout are required to exist but are not stored in the
            // binding.
            ViewBindings.findChildViewById<ImageView>(view, 2131362048) ?: return@run
            missingId = 2131362081
            ViewBindings.findChildViewById<LinearLayout>(view, 2131362081) ?: return@run
            // The root is cast only after the earlier lookups pass; a layout whose root is not a
            // RelativeLayout fails here with a cast error.
            val layout = view as RelativeLayout
            missingId = 2131362244
            val fourthButton = ViewBindings.findChildViewById<MaterialButton>(view, 2131362244) ?: return@run
            missingId = 2131362298
            val imageButton = ViewBindings.findChildViewById<AppCompatImageButton>(view, 2131362298) ?: return@run
            missingId = 2131362299
            val dndSwitch = ViewBindings.findChildViewById<SwitchMaterial>(view, 2131362299) ?: return@run
            missingId = 2131362365
            val fifthButton = ViewBindings.findChildViewById<MaterialButton>(view, 2131362365) ?: return@run
            missingId = 2131362374
            ViewBindings.findChildViewById<TextView>(view, 2131362374) ?: return@run
            val settingsBinding = SettingsBinding()
            settingsBinding.firstButton = firstButton
            settingsBinding.secondButton = secondButton
            settingsBinding.thirdButton = thirdButton
            settingsBinding.fourthButton = fourthButton
            settingsBinding.imageButton = imageButton
            settingsBinding.dndSwitch = dndSwitch
            settingsBinding.fifthButton = fifthButton
            binding = settingsBinding
            setContentView(layout)

            ViewCompat.setOnApplyWindowInsetsListener(findViewById<View>(2131362087)) { _, insets -> insets }

            auth = FirebaseAuth.getInstance()

            // Same file and key that the notification service reads, so the switch controls
            // whether messages are shown.
            prefs = getSharedPreferences("DoNotDisturbSettings", MODE_PRIVATE)
            val naka_dnd = prefs.getBoolean("do_not_disturb_naka", false)
            (binding.dndSwitch as SwitchMaterial).isChecked = naka_dnd // Set switch state based on DND setting


            (binding.imageButton as AppCompatImageButton).setOnClickListener (SettingsClickListener(this, 0))
            (binding.thirdButton as MaterialButton).setOnClickListener (SettingsClickListener(this, 1))
            (binding.fifthButton as MaterialButton).setOnClickListener (SettingsClickListener(this, 2))
            (binding.fourthButton as MaterialButton).setOnClickListener (SettingsClickListener(this, 3))
            (binding.firstButton as MaterialButton).setOnClickListener (SettingsClickListener(this, 4))
            (binding.secondButton as MaterialButton).setOnClickListener (SettingsClickListener(this, 5))

            (binding.dndSwitch as SwitchMaterial).setOnCheckedChangeListener(SwitchChangeListener(this, 1))
            return
        }
        // Only reached when one of the lookups above returned null.
        throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(missingId))
    }

}
