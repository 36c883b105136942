package ui

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.button.MaterialButton

/**
 * The onboarding screen's views: previous, get started, next, skip and
 * the slide pager.
 */
class OnbardBinding(
    val root: ConstraintLayout,
    val previousButton: MaterialButton,
    val getStartedButton: MaterialButton,
    val nextButton: MaterialButton,
    val skipButton: MaterialButton,
    val viewPager: ViewPager2,
)
