package dialogs

import android.app.Dialog
import android.content.Context
import android.widget.ProgressBar

/**
 * A progress spinner shown while sign-in runs; it can't be cancelled by the user.
 */
class LoadingDialog(context: Context) : Dialog(context) {
    init {
        setContentView(ProgressBar(context))
        // Back presses and taps outside don't close it, so code must dismiss it.
        setCancelable(false)
    }
}
