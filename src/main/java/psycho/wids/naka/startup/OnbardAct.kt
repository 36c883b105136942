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

/**
 * First screen: pages through the intro slides and forwards to HomeAct once auth.currentUser is non-null.
 */
class OnbardAct : AppCompatActivity() {
    lateinit var binding: OnbardBinding
    lateinit var auth: FirebaseAuth
    /**
     * Keeps the splash screen visible; cleared in onStart on both branches.
     */
    var isFirstLaunch = true

    companion object{const val DEFAULT_REQUEST = 0}

    override fun onCreate(savedInstanceState: Bundle?) {
        // Keep the splash screen up until onStart has run
        installSplashScreen().setKeepOnScreenCondition { isFirstLaunch }
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        val view = layoutInflater.inflate(2131558430, null, false)
        // Look up the required views; the first one missing is reported by its ID
        var missingId = 2131361898
        // Each missing view exits run early with missingId naming it; the throw below reports that
        // ID.
        run {
            val firstButton = ViewBindings.findChildViewById<MaterialButton>(view, 2131361898) ?: return@run
            missingId = 2131361900
            ViewBindings.findChildViewById<RelativeLayout>(view, 2131361900) ?: return@run
            missingId = 2131361901
            val secondButton = ViewBindings.findChildViewById<MaterialButton>(view, 2131361901) ?: return@run
            missingId = 2131361902
            val nextButton = ViewBindings.findChildViewById<MaterialButton>(view, 2131361902) ?: return@run
            missingId = 2131361904
            val thirdButton = ViewBindings.findChildViewById<MaterialButton>(view, 2131361904) ?: return@run
            // The root is cast to ConstraintLayout only after the lookups before it have passed.
            val layout = view as ConstraintLayout
            missingId = 2131362413
            val viewPager = ViewBindings.findChildViewById<ViewPager2>(view, 2131362413) ?: return@run
            binding = OnbardBinding(layout, firstButton, secondButton, nextButton, thirdButton, viewPager)
            setContentView(layout)

            ViewCompat.setOnApplyWindowInsetsListener(findViewById<View>(2131362087)) { _, insets -> insets }
            auth = FirebaseAuth.getInstance()

            // Four slides; the adapter, the page callback and the next-button listener all share
            // this list, so they agree on the page count.
            val slides = listOf(
                Slide(2131230846, "The space you need", Color.parseColor("#ffffff")),
                Slide(2131230847, "Explore the secret world", Color.parseColor("#ffffff")),
                Slide(2131230848, "No more distractions", Color.parseColor("#ffffff")),
                Slide(2131230849, "Only messages you want to see", Color.parseColor("#ffffff"))
            )

            // The adapter is set before the transformer and callback so the pager has pages when
            // they attach.
            val adapter = PagerItemAdapter(this, slides)
            (binding.viewPager as ViewPager2).adapter = adapter

            // Set up page transformer and page change callback
            (binding.viewPager as ViewPager2).setPageTransformer(SlideTransformer())
            (binding.viewPager as ViewPager2).registerOnPageChangeCallback(SlideChangeCallback(this, slides))

            // Set up button listeners
            (binding.firstButton as MaterialButton).setOnClickListener(OnboardClickListener(this, 0))
            (binding.nextButton as MaterialButton).setOnClickListener(NextSlideClickListener(this, slides))
            (binding.secondButton as MaterialButton).setOnClickListener(OnboardClickListener(this, 1))
            (binding.thirdButton as MaterialButton).setOnClickListener(OnboardClickListener(this, 2))
            return
        }
        throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(missingId))
    }

    override fun onStart() {
        super.onStart()
        // Both branches clear isFirstLaunch, so the splash screen is released whichever way this
        // goes; the redirect also finishes this screen so back does not return to it.
        if (auth.currentUser != null) {
            isFirstLaunch = false
            val intent = Intent(this, HomeAct::class.java)
            startActivity(intent)
            finish()
        } else {
            isFirstLaunch = false
        }
    }

}
