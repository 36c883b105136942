package holders

import androidx.constraintlayout.widget.ConstraintLayout
import com.google.android.material.button.MaterialButton

/**
 * The sign-up screen's views; button is the Google sign-in button.
 */
class SignUpBinding(val kind: Int, val root: ConstraintLayout, val button: MaterialButton)
