/*
 * Covers small UI and utility classes, one per test: the profanity filter, a success listener that
 * forwards its result, an exception that keeps its fragment, and two text watchers attached to
 * real Robolectric views. Each test builds its own objects, so Host.prepare is the only shared
 * setup.
 */
package app.helpers

import android.graphics.Color
import android.text.style.ForegroundColorSpan
import android.widget.EditText
import androidx.appcompat.view.ContextThemeWrapper
import androidx.appcompat.widget.SearchView
import androidx.fragment.app.Fragment
import app.fragment.FragmentException
import app.listeners.CallbackSuccessListener
import app.poll.MentionHighlightWatcher
import app.profanity.ProfanityFilter
import app.validation.UsernameTextWatcher
import host.Host
import java.util.AbstractMap
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import psycho.wids.naka.R

@RunWith(RobolectricTestRunner::class)
class SmallHelpersTest {
    private val context get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = Host.prepare()

    @Test
    fun profaneWordsAreCensored() {
        val filter = ProfanityFilter()
        // Matching ignores case, so "WTF" and "WtF" both count. Censoring replaces the word with
        // one asterisk per letter, here three.
        assertTrue(filter.containsProfanity("oh WTF"))
        assertFalse(filter.containsProfanity("good morning"))
        assertEquals("oh ***", filter.censor("oh WtF"))
        val entries = ProfanityFilter(mutableListOf("wtf"))
        // addEntry with a null key returns null and appends a key-value entry to the same words
        // list.
        assertNull(entries.addEntry(null, "v", null))
        // The list then mixes a plain word with an entry object, so code reading words cannot
        // assume every element is a String.
        assertEquals(listOf("wtf", AbstractMap.SimpleImmutableEntry(null, "v")), entries.words)
        // A recorded entry leaves the words' filtering working.
        assertTrue(entries.containsProfanity("oh wtf"))
        assertEquals("oh ***", entries.censor("oh wtf"))
    }

    @Test
    fun callbackSuccessListenerHandsTheResultOn() {
        // The index is not expected to change what reaches the callback.
        for (index in listOf(0, 5, 9)) {
            var got: Any? = null
            CallbackSuccessListener({ got = it }, index).onSuccess("r$index")
            assertEquals("r$index", got)
        }
    }

    @Test
    fun fragmentExceptionKeepsItsFragment() {
        val fragment = Fragment()
        val e = FragmentException(fragment, "failed")
        assertSame(fragment, e.fragment)
        assertEquals("failed", e.message)
    }

    @Test
    fun mentionsAreHighlighted() {
        val field = EditText(context)
        field.addTextChangedListener(MentionHighlightWatcher())
        // A mention's span runs from the @ to the end of the name: "@bob" covers 3 to 7 and "@al"
        // covers 12 to 15.
        field.setText("hi @bob and @al")
        // Replacing "hi" with "yo" keeps the text length, so after the edit the spans must sit at
        // the same offsets, and there must still be exactly two.
        field.text.replace(0, 2, "yo")
        val spans = field.text.getSpans(0, field.length(), ForegroundColorSpan::class.java)
        assertEquals(listOf(3 to 7, 12 to 15), spans.map { field.text.getSpanStart(it) to field.text.getSpanEnd(it) })
        assertTrue(spans.all { it.foregroundColor == Color.MAGENTA })
    }

    @Test
    fun searchViewWatcherKeepsTheSubmitButtonInStep() {
        // The app theme lets SearchView inflate its own layout. Expanding the view makes its text
        // field exist, and submit starts out enabled.
        val search = SearchView(ContextThemeWrapper(context, R.style.Theme_Naka)).apply { isIconified = false; isSubmitButtonEnabled = true }
        val field = search.findViewById<EditText>(androidx.appcompat.R.id.search_src_text)
        // Typing in the field must reach the SearchView's query and leave the submit button
        // enabled.
        field.addTextChangedListener(UsernameTextWatcher(search, 0))
        field.setText("query")
        assertTrue(search.isSubmitButtonEnabled)
        assertEquals("query", search.query.toString())
    }
}
