package app.signin

import android.content.Intent
import android.view.View
import psycho.wids.naka.startup.OnbardAct
import psycho.wids.naka.startup.SignUpAct

// ── View.OnClickListener for the onboarding buttons ──────────────────────

class OnboardClickListener(
    private val activity: OnbardAct,
    private val type: Int,
) : View.OnClickListener {
    /**
     * Any type other than 0 behaves like 1, so unknown codes still leave onboarding for SignUpAct.
     */
    override fun onClick(view: View) {
        // 0 = previous slide, any other type = open SignUpAct
        when (type) {
            0 -> { // Previous slide listener
                val viewPager = activity.binding.viewPager
                val currentItem = viewPager.currentItem
                // Guard keeps the pager from being set to -1 on the first slide; clicking there
                // does nothing.
                if (currentItem > 0) {
                    viewPager.currentItem = currentItem - 1
                }
            }
            1 -> { // Open SignUpAct listener
                activity.startActivity(Intent(activity, SignUpAct::class.java))
                // Finishing removes onboarding from the back stack, so Back from SignUpAct does
                // not return here.
                activity.finish()
            }
            else -> { // Open SignUpAct listener
                activity.startActivity(Intent(activity, SignUpAct::class.java))
                activity.finish()
            }
        }
    }
}
