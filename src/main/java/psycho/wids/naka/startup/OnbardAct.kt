/*
 * Hosts the onboarding pager and decides at start whether to skip it. onCreate keeps the splash
 * screen up, checks and binds the required views, and feeds one fixed list of four slides to the
 * pager adapter, the page-change callback and the next-button listener, so all three see the same
 * pages. onStart then clears isFirstLaunch, which releases the splash screen. If FirebaseAuth
 * already has a signed-in user, onStart also opens HomeAct and finishes this activity. A missing
 * view throws a NullPointerException naming its resource.
 */
package psycho.wids.naka.startup

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.RelativeLayout
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.core.view.ViewCompat
import androidx.viewbinding.ViewBindings
import androidx.viewpager2.widget.ViewPager2
import callbacks.SlideChangeCallback
import com.google.android.material.button.MaterialButton
import com.google.firebase.auth.FirebaseAuth
import app.pager.PagerItemAdapter
import psycho.wids.naka.clas.Slide
import psycho.wids.naka.main.HomeAct
import app.signin.NextSlideClickListener
import app.signin.OnboardClickListener
import transformers.SlideTransformer
import ui.OnbardBinding
import psycho.wids.naka.R

/**
 * First screen: pages through the intro slides and forwards to HomeAct once auth.currentUser is non-null.
 */
class OnbardAct : AppCompatActivity() {
    lateinit var binding: OnbardBinding
    lateinit var auth: FirebaseAuth
    /**
     * Read by the splash screen's keep condition. It stays true from creation until onStart sets
     * it to false, which happens on both of onStart's branches.
     */
    var isFirstLaunch = true

    companion object{const val DEFAULT_REQUEST = 0}

    override fun onCreate(savedInstanceState: Bundle?) {
        // Keep the splash screen up until onStart has run
        installSplashScreen().setKeepOnScreenCondition { isFirstLaunch }
        // installSplashScreen is called before super.onCreate, as the splash-screen library
        // requires.
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        val view = layoutInflater.inflate(R.layout.activity_onbard, null, false)
        // Look up the required views; the first one missing is reported by its ID
        var missingId = R.id.previous_button
        // return@run leaves only this block and falls through to the throw. The final return ends
        // onCreate after full setup.
        run {
            val previousButton = ViewBindings.findChildViewById<MaterialButton>(view, R.id.previous_button) ?: return@run
            missingId = R.id.button_bar
            ViewBindings.findChildViewById<RelativeLayout>(view, R.id.button_bar) ?: return@run
            missingId = R.id.get_started_button
            val getStartedButton = ViewBindings.findChildViewById<MaterialButton>(view, R.id.get_started_button) ?: return@run
            missingId = R.id.next_button
            val nextButton = ViewBindings.findChildViewById<MaterialButton>(view, R.id.next_button) ?: return@run
            missingId = R.id.skip_button
            val skipButton = ViewBindings.findChildViewById<MaterialButton>(view, R.id.skip_button) ?: return@run
            val layout = view as ConstraintLayout
            missingId = R.id.view_pager
            val viewPager = ViewBindings.findChildViewById<ViewPager2>(view, R.id.view_pager) ?: return@run
            binding = OnbardBinding(layout, previousButton, getStartedButton, nextButton, skipButton, viewPager)
            setContentView(layout)

            ViewCompat.setOnApplyWindowInsetsListener(findViewById<View>(R.id.main)) { _, insets -> insets }
            auth = FirebaseAuth.getInstance()

            // Every slide uses the same white colour; only the image and caption differ.
            val slides = listOf(
                Slide(R.drawable.onboard_slide_1, "The space you need", Color.parseColor("#ffffff")),
                Slide(R.drawable.onboard_slide_2, "Explore the secret world", Color.parseColor("#ffffff")),
                Slide(R.drawable.onboard_slide_3, "No more distractions", Color.parseColor("#ffffff")),
                Slide(R.drawable.onboard_slide_4, "Only messages you want to see", Color.parseColor("#ffffff"))
            )

            val adapter = PagerItemAdapter(this, slides)
            binding.viewPager.adapter = adapter

            // Set up page transformer and page change callback
            binding.viewPager.setPageTransformer(SlideTransformer())
            // The callback receives the same slides list instance that the adapter shows.
            binding.viewPager.registerOnPageChangeCallback(SlideChangeCallback(this, slides))

            // Set up button listeners
            binding.previousButton.setOnClickListener(OnboardClickListener(this, 0))
            binding.nextButton.setOnClickListener(NextSlideClickListener(this, slides))
            binding.getStartedButton.setOnClickListener(OnboardClickListener(this, 1))
            binding.skipButton.setOnClickListener(OnboardClickListener(this, 2))
            return
        }
        throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(missingId))
    }

    /**
     * This runs on every start, so the signed-in check is repeated whenever the activity becomes
     * visible again.
     */
    override fun onStart() {
        super.onStart()
        if (auth.currentUser != null) {
            isFirstLaunch = false
            val intent = Intent(this, HomeAct::class.java)
            startActivity(intent)
            // Finishing removes the onboarding screen from the back stack, so pressing back from
            // HomeAct does not return here.
            finish()
        } else {
            // With no user, the onboarding pages stay and the splash screen is released.
            isFirstLaunch = false
        }
    }

}
