/*
 * Colours each @mention in editable text magenta after every edit by wiping all foreground colour
 * spans and then rescanning the whole text, so the highlights always match the current content.
 */
package app.poll

import android.graphics.Color
import android.text.Editable
import android.text.Spannable
import android.text.TextWatcher
import android.text.style.ForegroundColorSpan

class MentionHighlightWatcher : TextWatcher {
    override fun afterTextChanged(s: Editable?) {
        if (s == null) return

        // Remove existing spans
        val spans = s.getSpans(0, s.length, ForegroundColorSpan::class.java)
        // This removes every ForegroundColorSpan in the text, including any that other code added.
        for (span in spans) {
            s.removeSpan(span)
        }

        // Add spans for @mentions
        val mentionRegex = Regex("@\\w+")
        // An @ must be followed by at least one letter, digit or underscore, so a lone "@" or "@
        // bob" stays uncoloured.
        val matches = mentionRegex.findAll(s)
        for (match in matches) {
            // The range end is inclusive but setSpan's end is exclusive, so "@bob" at index 0 has
            // range 0..3 and gets a span over 0 to 4.
            s.setSpan(
                ForegroundColorSpan(Color.MAGENTA),
                match.range.first,
                match.range.last + 1,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
}
