package bindings

import android.widget.RadioGroup
import androidx.appcompat.widget.AppCompatImageButton
import androidx.constraintlayout.widget.ConstraintLayout

/**
 * The message period screen's views: the back button and the daily/weekly group.
 */
class MessageDuraBinding(
    val root: ConstraintLayout,
    val backButton: AppCompatImageButton,
    val durationGroup: RadioGroup,
    val kind: Int,
)
