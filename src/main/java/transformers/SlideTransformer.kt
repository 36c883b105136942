package transformers

import android.view.View
import androidx.viewpager2.widget.ViewPager2
import kotlin.math.abs

/**
 * Fades and slightly shrinks a page as it moves away from the centre.
 */
class SlideTransformer : ViewPager2.PageTransformer {
    override fun transformPage(page: View, position: Float) {
        val offset = abs(position).coerceAtMost(1f)
        page.alpha = 1f - offset * 0.5f
        page.scaleX = 1f - offset * 0.1f
        page.scaleY = 1f - offset * 0.1f
    }
}
