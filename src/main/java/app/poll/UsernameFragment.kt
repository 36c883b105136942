/*
 * Presents a dialog for picking a username. It binds an input field and an OK button, and attaches
 * a text watcher and a click listener that both receive this fragment. Those listeners can read
 * the fields here: the allowed-character pattern, the blocked-word list and the Firestore handle.
 * The dialog cannot be dismissed by back or outside taps, so it closes only through code.
 */
package app.poll

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import androidx.fragment.app.DialogFragment
import app.listeners.HomeSnapshotListener
import app.validation.UsernameTextWatcher
import app.listeners.ScreenClickListener
import com.google.firebase.firestore.FirebaseFirestore
import psycho.wids.naka.R

class UsernameFragment : DialogFragment() {

    lateinit var usernameEditText: EditText
    lateinit var okButton: Button
    lateinit var firestore: FirebaseFirestore

    /**
     * Only ASCII letters, digits and underscores are allowed. Because of the * quantifier, an
     * empty string also matches: "john_1" passes and "john doe" fails. The \$ escape keeps Kotlin
     * from reading $ as a string template, so the regex receives a literal end anchor.
     */
    val usernamePattern = "^[a-zA-Z0-9_]*\$"
    /**
     * This is plain lowercase text with no regex meaning; the entries containing $ and @ use the
     * same \$ escaping as the pattern above.
     */
    val blockedWords = listOf(
        "anal", "anilingus", "anus", "ass", "a\$\$", "@\$\$", "a_s_s", "as_s", "a_ss", "ass_hole",
        "f_u_c_k", "arsehole", "abuse", "asshole", "bastard", "bangbros", "barenaked", "bastard", "bbw", "bdsm",
        "blowjob", "boner", "boob", "boobs", "bukkake", "bitches", "bitch", "bloody", "bullshit", "bunghole",
        "busty", "butt", "camslut", "clit", "clitoris", "cock", "cocks", "crap", "cunt", "cum", "damn", "dick",
        "dildo", "doggiestyle", "doggystyle", "douche", "erotic", "ejaculation", "erotism", "fag", "faggot",
        "fingering", "fisting", "fuckin", "futanari", "fuck", "fucker", "fucking", "jerk", "genitals",
        "hardcore", "hentai", "nude", "motherfucker", "nigga", "nigger", "orgasm", "orgy", "panties", "penis",
        "piss", "pissing", "playboy", "porn", "porno", "pornography", "pubes", "prick", "pussy", "rape",
        "raping", "rapist", "rimjob", "rimming", "scissoring", "sex", "sexy", "sexxy", "shit", "slut", "suck",
        "sucker", "tit", "titties", "threesome", "tushy", "vagina", "vibrator", "vulva", "whore", "xxx"
    )

    /**
     * This starts as null and is never assigned in this class.
     */
    var pendingWidget: HomeSnapshotListener? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.dialog_username, container, false)
        usernameEditText = view.findViewById(R.id.usernameEditText)
        okButton = view.findViewById(R.id.okButton)

        firestore = FirebaseFirestore.getInstance()

        // With this false, back presses and taps outside do not dismiss the dialog.
        isCancelable = false
        // The window background becomes transparent so the layout's own background shows. When no
        // dialog exists, the safe calls skip this step.
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        // The watcher is attached after the views are bound, so it can reach usernameEditText and
        // okButton through this fragment.
        usernameEditText.addTextChangedListener(UsernameTextWatcher(this, 1))
        okButton.setOnClickListener(ScreenClickListener(this, 17))

        return view
    }
}
