/*
 * Checks the onboarding slides that the launcher intent opens: paging by buttons and by swipe,
 * which buttons show on each page, both routes to sign-up, and going straight home for a signed-in
 * user. launch builds the activity from the manifest's launch intent and idles, so any redirect at
 * start has already run.
 */
package psycho.wids.naka

import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import psycho.wids.naka.main.HomeAct
import psycho.wids.naka.startup.OnbardAct
import psycho.wids.naka.startup.SignUpAct

@RunWith(RobolectricTestRunner::class)
class OnboardingTest {
    @Before
    fun setUp() = reset()

    private fun launch(): OnbardAct {
        val app = RuntimeEnvironment.getApplication()
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)
        return Robolectric.buildActivity(OnbardAct::class.java, intent).setup().visible().get().also { idle() }
    }

    @Test
    fun pagesThroughTheSlides() {
        val b = launch().binding
        // On the first slide, previous is invisible and clicking it leaves the pager at 0.
        assertEquals(View.INVISIBLE, b.previousButton.visibility)
        b.previousButton.performClick()
        assertEquals(0, b.viewPager.currentItem)
        // Four clicks from page 0 end on page 3, so a click on the last page does not move past
        // it. On that page get started shows, next is invisible and skip is gone.
        repeat(4) { b.nextButton.performClick() }
        idle()
        assertEquals(3, b.viewPager.currentItem)
        assertEquals(listOf(View.VISIBLE, View.INVISIBLE, View.GONE),
            listOf(b.getStartedButton.visibility, b.nextButton.visibility, b.skipButton.visibility))
        repeat(3) { b.previousButton.performClick() }
        idle()
        assertEquals(0, b.viewPager.currentItem)
        // a swipe to the left pages on too
        b.viewPager.beginFakeDrag()
        b.viewPager.fakeDragBy(-0.8f * b.viewPager.width)
        b.viewPager.endFakeDrag()
        idle()
        assertEquals(1, b.viewPager.currentItem)
        assertEquals(View.VISIBLE, b.previousButton.visibility)
    }

    @Test
    fun bothSignUpButtonsOpenSignUp() {
        // Each button gets a new activity, because the first click finishes the old one.
        for (id in listOf(R.id.get_started_button, R.id.skip_button)) {
            val act = launch()
            act.findViewById<View>(id).performClick()
            assertEquals(SignUpAct::class.java.name, shadowOf(act).nextStartedActivity.component!!.className)
            assertTrue(act.isFinishing)
        }
    }

    @Test
    fun signedInGoesStraightHome() {
        // Signed in before launch, the activity starts HomeAct and finishes instead of showing the
        // slides.
        signIn()
        val act = launch()
        assertEquals(HomeAct::class.java.name, shadowOf(act).nextStartedActivity.component!!.className)
        assertTrue(act.isFinishing)
    }
}
