package callbacks

import android.view.View
import androidx.viewpager2.widget.ViewPager2
import psycho.wids.naka.startup.OnbardAct

/**
 * Sets the buttons for the page shown: previous is hidden on the first slide; on the last slide
 * next and skip give way to get started.
 */
class SlideChangeCallback(
    private val activity: OnbardAct,
    private val slides: List<*>,
) : ViewPager2.OnPageChangeCallback() {
    override fun onPageSelected(position: Int) {
        val binding = activity.binding
        val isLast = position == slides.size - 1
        // INVISIBLE keeps the button's space, so the layout does not shift between pages.
        binding.previousButton.visibility = if (position == 0) View.INVISIBLE else View.VISIBLE
        binding.nextButton.visibility = if (isLast) View.INVISIBLE else View.VISIBLE
        // With a single slide, position 0 is both first and last, so only get started shows.
        binding.skipButton.visibility = if (isLast) View.GONE else View.VISIBLE
        binding.getStartedButton.visibility = if (isLast) View.VISIBLE else View.GONE
    }
}
