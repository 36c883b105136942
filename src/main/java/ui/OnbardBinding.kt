package ui

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.button.MaterialButton

/**
 * The onboarding screen's views: previous (first), get started (second), next, skip (third) and
 * the slide pager.
 */
class OnbardBinding(
    val root: ConstraintLayout,
    val firstButton: MaterialButton,
    val secondButton: MaterialButton,
    val nextButton: MaterialButton,
    val thirdButton: MaterialButton,
    val viewPager: ViewPager2,
)
