package ui

import androidx.appcompat.widget.AppCompatImageButton
import com.google.android.material.button.MaterialButton
import com.google.android.material.switchmaterial.SwitchMaterial

/**
 * The settings screen's views, filled in by SettingsAct after its lookups pass.
 */
class SettingsBinding {
    lateinit var durationButton: MaterialButton
    lateinit var logOutButton: MaterialButton
    lateinit var privacyButton: MaterialButton
    lateinit var communityButton: MaterialButton
    lateinit var backButton: AppCompatImageButton
    lateinit var dndSwitch: SwitchMaterial
    lateinit var termsButton: MaterialButton
}
