package ui

import androidx.appcompat.widget.AppCompatImageButton
import com.google.android.material.button.MaterialButton
import com.google.android.material.switchmaterial.SwitchMaterial

/**
 * The settings screen's views, filled in by SettingsAct after its lookups pass.
 */
class SettingsBinding {
    lateinit var firstButton: MaterialButton
    lateinit var secondButton: MaterialButton
    lateinit var thirdButton: MaterialButton
    lateinit var fourthButton: MaterialButton
    lateinit var imageButton: AppCompatImageButton
    lateinit var dndSwitch: SwitchMaterial
    lateinit var fifthButton: MaterialButton
}
