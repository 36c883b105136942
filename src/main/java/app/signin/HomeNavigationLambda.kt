/*
 * A callback taking a nullable Void that ends the sign-up screen: for any type it dismisses the
 * loading dialog, starts HomeAct and finishes the SignUpAct.
 */
package app.signin

import android.content.Intent
import psycho.wids.naka.main.HomeAct
import psycho.wids.naka.startup.SignUpAct

/**
 * Dismisses the loading dialog, opens [HomeAct] and finishes [activity].
 */
class HomeNavigationLambda(
    private val activity: SignUpAct,
    private val type: Int,
) : (Void?) -> Unit {

    override fun invoke(p1: Void?) {
        when (type) {
            0 -> {
                activity.loadingDialog.dismiss()
                val intent = Intent(activity, HomeAct::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_CLEAR_TASK
                activity.startActivity(intent)
                // Finishing after startActivity closes the sign-up screen so it is not left
                // beneath HomeAct.
                activity.finish()
            }
            else -> {
                activity.loadingDialog.dismiss()
                val intent = Intent(activity, HomeAct::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_CLEAR_TASK
                activity.startActivity(intent)
                activity.finish()
            }
        }
    }
}
