package app.signin

import android.view.View
import psycho.wids.naka.startup.OnbardAct

/**
 * Advances the pager to the next slide unless the last slide is shown.
 */
class NextSlideClickListener(
    private val activity: OnbardAct,
    private val slides: List<*>,
) : View.OnClickListener {
    override fun onClick(v: View?) {
        val viewPager = activity.binding.viewPager
        val currentItem = viewPager.currentItem
        // With an empty list lastIndex is -1, so the pager never advances.
        val lastIndex = slides.size - 1
        // On the last slide the click is ignored rather than wrapping.
        if (currentItem < lastIndex) {
            viewPager.currentItem = currentItem + 1
        }
    }
}
