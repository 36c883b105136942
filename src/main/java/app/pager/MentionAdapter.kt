/*
 * Fills a RecyclerView with chat messages, giving the current user's own messages a separate row
 * layout and title. getItemViewType compares each message's username with currentUsername to pick
 * view type 1 or 2. onCreateViewHolder turns that type into a holder over row_mention_user or
 * row_mention, and onBindViewHolder writes a title plus a subtitle whose @-mentions are colored
 * magenta. The message list is shared with its owner and read at call time, so count, type and
 * binding all index the same live list. kind picks which pair of holder classes is built and then
 * expected back at bind time: kind k from 0 to 10 uses PagerItemHolder(2k+1) and
 * PagerItemHolder(2k+2), and any other value uses 23 and 24.
 */
package app.pager

import android.graphics.Color
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import androidx.recyclerview.widget.RecyclerView
import psycho.wids.naka.R
import psycho.wids.naka.clas.Message
import recycler.AdapterBase
import recycler.MentionViewHolder

/** Lists messages; the current user's own messages use the "@you" row layout. */
class MentionAdapter(
    val kind: Int,
    val currentUsername: String,
    messages: ArrayList<Message>
) :
    AdapterBase() {
    /**
     * The very list the fragment passes in: the fragment and its snapshot listeners add to and
     * clear it, then notify this adapter.
     */
    val messages: ArrayList<Message> = messages

    /**
     * Every branch, the else included, yields messages.size, so kind has no effect here and the
     * count is read fresh from the shared list on each call. An empty list gives 0 rows and no
     * bind calls.
     */
    override fun getItemCount(): Int = when (kind) {
        0 -> messages.size
        1 -> messages.size
        2 -> messages.size
        3 -> messages.size
        4 -> messages.size
        5 -> messages.size
        6 -> messages.size
        7 -> messages.size
        8 -> messages.size
        9 -> messages.size
        10 -> messages.size
        else -> messages.size
    }

    /**
     * Position must be a valid index into messages, so the list must not shrink without the
     * adapter being notified, or the lookup throws IndexOutOfBoundsException. The test is exact
     * String equality, so a difference in case or whitespace puts a user's own message under type
     * 2.
     */
    override fun getItemViewType(position: Int): Int {
        // Own messages use view type 1, everyone else's view type 2
        when (kind) {
            // Every branch runs the same test, so kind never changes the result. With
            // currentUsername "ann", a message from "ann" gives 1 and one from "Ann" gives 2.
            0 -> {
                return if (messages[position].username == currentUsername) 1 else 2
            }
            1 -> {
                return if (messages[position].username == currentUsername) 1 else 2
            }
            2 -> {
                return if (messages[position].username == currentUsername) 1 else 2
            }
            3 -> {
                return if (messages[position].username == currentUsername) 1 else 2
            }
            4 -> {
                return if (messages[position].username == currentUsername) 1 else 2
            }
            5 -> {
                return if (messages[position].username == currentUsername) 1 else 2
            }
            6 -> {
                return if (messages[position].username == currentUsername) 1 else 2
            }
            7 -> {
                return if (messages[position].username == currentUsername) 1 else 2
            }
            8 -> {
                return if (messages[position].username == currentUsername) 1 else 2
            }
            9 -> {
                return if (messages[position].username == currentUsername) 1 else 2
            }
            10 -> {
                return if (messages[position].username == currentUsername) 1 else 2
            }
            else -> return if (messages[position].username == currentUsername) 1 else 2
        }
    }

    /** Colors every match of [regex] in this text with [color]. */
    private fun SpannableString.handleNames(regex: Regex, color: Int) {
        // findAll scans left to right and yields non-overlapping matches. With "@\\w+", the text
        // "hi @ann and @bo_1!" yields "@ann" at 3..6 and "@bo_1" at 12..16. Text with no match is
        // left unstyled.
        for (match in regex.findAll(this)) {
            // match.range is inclusive while setSpan takes an exclusive end, hence last + 1:
            // "@ann" spans 3 to 7. A new ForegroundColorSpan is made per match because attaching
            // one span object a second time moves it instead of adding a copy.
            setSpan(
                ForegroundColorSpan(color),
                match.range.first,
                match.range.last + 1,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }
    }

    /**
     * Branches on kind first, then on the holder's runtime class, so the classes checked here must
     * be the ones onCreateViewHolder builds for the same kind. If a holder of any other class
     * arrives, neither check matches and nothing is written, so the row keeps whatever text it
     * showed before.
     */
    override fun onBindViewHolder(holder: MentionViewHolder, position: Int) {
        when (kind) {
            // Kind 0 pairs PagerItemHolder2, built over row_mention_user for own messages, with
            // PagerItemHolder1, built over row_mention for everyone else's.
            0 -> {
                // Inside with, text and username refer to the message at this position.
                with(messages[position]) {
                    if (holder is PagerItemHolder2) {
                        // The own-message row shows the fixed "@you" instead of the stored
                        // username.
                        holder.titleView.text = "@you"
                        // A fresh SpannableString is built on each bind, so spans from an earlier
                        // binding of this reused holder never carry over.
                        val highlightMentions = android.text.SpannableString(text)
                        // "@\\w+" needs at least one word character after @, so a lone "@" stays
                        // uncolored. It has no boundary check before @, so "mail@host" colors
                        // "@host".
                        highlightMentions.handleNames(
                            Regex("@\\w+"),
                            Color.MAGENTA
                        )
                        // A Spanned set as TextView text keeps its spans, which is how the magenta
                        // mentions reach the screen.
                        holder.subtitleView.text = highlightMentions
                    } else if (holder is PagerItemHolder1) {
                        // Other people's rows prefix their username with @; for example, "bo"
                        // becomes "@bo".
                        val usernamePreview = "@$username"
                        holder.titleView.text = usernamePreview
                        val highlightMentions = android.text.SpannableString(text)
                        highlightMentions.handleNames(
                            Regex("@\\w+"),
                            Color.MAGENTA
                        )
                        // Mentions are colored the same way as on the own-message row; only the
                        // title differs between the two holders.
                        holder.subtitleView.text = highlightMentions
                    }
                }
            }
            // Kind 1 pairs PagerItemHolder4 (own messages) with PagerItemHolder3 (others); the
            // steps are the same as for kind 0.
            1 -> {
                with(messages[position]) {
                    if (holder is PagerItemHolder4) {
                        holder.titleView.text = "@you"
                        val highlightMentions = android.text.SpannableString(text)
                        highlightMentions.handleNames(
                            Regex("@\\w+"),
                            Color.MAGENTA
                        )
                        holder.subtitleView.text = highlightMentions
                    } else if (holder is PagerItemHolder3) {
                        val usernamePreview = "@$username"
                        holder.titleView.text = usernamePreview
                        val highlightMentions = android.text.SpannableString(text)
                        highlightMentions.handleNames(
                            Regex("@\\w+"),
                            Color.MAGENTA
                        )
                        holder.subtitleView.text = highlightMentions
                    }
                }
            }
            // Kind 2 pairs PagerItemHolder6 (own) with PagerItemHolder5 (others).
            2 -> {
                with(messages[position]) {
                    if (holder is PagerItemHolder6) {
                        holder.titleView.text = "@you"
                        val highlightMentions = android.text.SpannableString(text)
                        highlightMentions.handleNames(
                            Regex("@\\w+"),
                            Color.MAGENTA
                        )
                        holder.subtitleView.text = highlightMentions
                    } else if (holder is PagerItemHolder5) {
                        val usernamePreview = "@$username"
                        holder.titleView.text = usernamePreview
                        val highlightMentions = android.text.SpannableString(text)
                        highlightMentions.handleNames(
                            Regex("@\\w+"),
                            Color.MAGENTA
                        )
                        holder.subtitleView.text = highlightMentions
                    }
                }
            }
            // Kind 3 pairs PagerItemHolder8 (own) with PagerItemHolder7 (others).
            3 -> {
                with(messages[position]) {
                    if (holder is PagerItemHolder8) {
                        holder.titleView.text = "@you"
                        val highlightMentions = android.text.SpannableString(text)
                        highlightMentions.handleNames(
                            Regex("@\\w+"),
                            Color.MAGENTA
                        )
                        holder.subtitleView.text = highlightMentions
                    } else if (holder is PagerItemHolder7) {
                        val usernamePreview = "@$username"
                        holder.titleView.text = usernamePreview
                        val highlightMentions = android.text.SpannableString(text)
                        highlightMentions.handleNames(
                            Regex("@\\w+"),
                            Color.MAGENTA
                        )
                        holder.subtitleView.text = highlightMentions
                    }
                }
            }
            // Kind 4 pairs PagerItemHolder10 (own) with PagerItemHolder9 (others).
            4 -> {
                with(messages[position]) {
                    if (holder is PagerItemHolder10) {
                        holder.titleView.text = "@you"
                        val highlightMentions = android.text.SpannableString(text)
                        highlightMentions.handleNames(
                            Regex("@\\w+"),
                            Color.MAGENTA
                        )
                        holder.subtitleView.text = highlightMentions
                    } else if (holder is PagerItemHolder9) {
                        val usernamePreview = "@$username"
                        holder.titleView.text = usernamePreview
                        val highlightMentions = android.text.SpannableString(text)
                        highlightMentions.handleNames(
                            Regex("@\\w+"),
                            Color.MAGENTA
                        )
                        holder.subtitleView.text = highlightMentions
                    }
                }
            }
            // Kind 5 pairs PagerItemHolder12 (own) with PagerItemHolder11 (others).
            5 -> {
                with(messages[position]) {
                    if (holder is PagerItemHolder12) {
                        holder.titleView.text = "@you"
                        val highlightMentions = android.text.SpannableString(text)
                        highlightMentions.handleNames(
                            Regex("@\\w+"),
                            Color.MAGENTA
                        )
                        holder.subtitleView.text = highlightMentions
                    } else if (holder is PagerItemHolder11) {
                        val usernamePreview = "@$username"
                        holder.titleView.text = usernamePreview
                        val highlightMentions = android.text.SpannableString(text)
                        highlightMentions.handleNames(
                            Regex("@\\w+"),
                            Color.MAGENTA
                        )
                        holder.subtitleView.text = highlightMentions
                    }
                }
            }
            // Kind 6 pairs PagerItemHolder14 (own) with PagerItemHolder13 (others).
            6 -> {
                with(messages[position]) {
                    if (holder is PagerItemHolder14) {
                        holder.titleView.text = "@you"
                        val highlightMentions = android.text.SpannableString(text)
                        highlightMentions.handleNames(
                            Regex("@\\w+"),
                            Color.MAGENTA
                        )
                        holder.subtitleView.text = highlightMentions
                    } else if (holder is PagerItemHolder13) {
                        val usernamePreview = "@$username"
                        holder.titleView.text = usernamePreview
                        val highlightMentions = android.text.SpannableString(text)
                        highlightMentions.handleNames(
                            Regex("@\\w+"),
                            Color.MAGENTA
                        )
                        holder.subtitleView.text = highlightMentions
                    }
                }
            }
            // Kind 7 pairs PagerItemHolder16 (own) with PagerItemHolder15 (others).
            7 -> {
                with(messages[position]) {
                    if (holder is PagerItemHolder16) {
                        holder.titleView.text = "@you"
                        val highlightMentions = android.text.SpannableString(text)
                        highlightMentions.handleNames(
                            Regex("@\\w+"),
                            Color.MAGENTA
                        )
                        holder.subtitleView.text = highlightMentions
                    } else if (holder is PagerItemHolder15) {
                        val usernamePreview = "@$username"
                        holder.titleView.text = usernamePreview
                        val highlightMentions = android.text.SpannableString(text)
                        highlightMentions.handleNames(
                            Regex("@\\w+"),
                            Color.MAGENTA
                        )
                        holder.subtitleView.text = highlightMentions
                    }
                }
            }
            // Kind 8 pairs PagerItemHolder18 (own) with PagerItemHolder17 (others).
            8 -> {
                with(messages[position]) {
                    if (holder is PagerItemHolder18) {
                        holder.titleView.text = "@you"
                        val highlightMentions = android.text.SpannableString(text)
                        highlightMentions.handleNames(
                            Regex("@\\w+"),
                            Color.MAGENTA
                        )
                        holder.subtitleView.text = highlightMentions
                    } else if (holder is PagerItemHolder17) {
                        val usernamePreview = "@$username"
                        holder.titleView.text = usernamePreview
                        val highlightMentions = android.text.SpannableString(text)
                        highlightMentions.handleNames(
                            Regex("@\\w+"),
                            Color.MAGENTA
                        )
                        holder.subtitleView.text = highlightMentions
                    }
                }
            }
            // Kind 9 pairs PagerItemHolder20 (own) with PagerItemHolder19 (others).
            9 -> {
                with(messages[position]) {
                    if (holder is PagerItemHolder20) {
                        holder.titleView.text = "@you"
                        val highlightMentions = android.text.SpannableString(text)
                        highlightMentions.handleNames(
                            Regex("@\\w+"),
                            Color.MAGENTA
                        )
                        holder.subtitleView.text = highlightMentions
                    } else if (holder is PagerItemHolder19) {
                        val usernamePreview = "@$username"
                        holder.titleView.text = usernamePreview
                        val highlightMentions = android.text.SpannableString(text)
                        highlightMentions.handleNames(
                            Regex("@\\w+"),
                            Color.MAGENTA
                        )
                        holder.subtitleView.text = highlightMentions
                    }
                }
            }
            // Kind 10 pairs PagerItemHolder22 (own) with PagerItemHolder21 (others).
            10 -> {
                with(messages[position]) {
                    if (holder is PagerItemHolder22) {
                        holder.titleView.text = "@you"
                        val highlightMentions = android.text.SpannableString(text)
                        highlightMentions.handleNames(
                            Regex("@\\w+"),
                            Color.MAGENTA
                        )
                        holder.subtitleView.text = highlightMentions
                    } else if (holder is PagerItemHolder21) {
                        val usernamePreview = "@$username"
                        holder.titleView.text = usernamePreview
                        val highlightMentions = android.text.SpannableString(text)
                        highlightMentions.handleNames(
                            Regex("@\\w+"),
                            Color.MAGENTA
                        )
                        holder.subtitleView.text = highlightMentions
                    }
                }
            }
            else -> {
                // Any kind outside 0..10, negative values included, lands here, with
                // PagerItemHolder24 for own messages and PagerItemHolder23 for others.
                with(messages[position]) {
                    if (holder is PagerItemHolder24) {
                        holder.titleView.text = "@you"
                        val highlightMentions = android.text.SpannableString(text)
                        highlightMentions.handleNames(
                            Regex("@\\w+"),
                            Color.MAGENTA
                        )
                        holder.subtitleView.text = highlightMentions
                    } else if (holder is PagerItemHolder23) {
                        val usernamePreview = "@$username"
                        holder.titleView.text = usernamePreview
                        val highlightMentions = android.text.SpannableString(text)
                        highlightMentions.handleNames(
                            Regex("@\\w+"),
                            Color.MAGENTA
                        )
                        holder.subtitleView.text = highlightMentions
                    }
                }
            }
        }
    }

    /**
     * Maps the view type from getItemViewType to a layout: 1 inflates row_mention_user and any
     * other value inflates row_mention. The holder class then comes from kind, so that
     * onBindViewHolder's class checks for the same kind find a match.
     */
    override fun onCreateViewHolder(
        parent: android.view.ViewGroup,
        viewType: Int
    ): MentionViewHolder {
        // The when is used as an expression, so the holder made last in the chosen branch is the
        // return value.
        return when (kind) {
            // For kind 0, viewType 1 gives PagerItemHolder2 and anything else gives
            // PagerItemHolder1.
            0 -> {
                if (viewType == 1) {
                    // attachToRoot is false because the RecyclerView adds the row itself; parent
                    // is still passed so the inflated root gets its layout params.
                    val view = LayoutInflater.from(parent.context).inflate(R.layout.row_mention_user, parent, false)
                    PagerItemHolder2(view)
                } else {
                    val view = LayoutInflater.from(parent.context).inflate(R.layout.row_mention, parent, false)
                    PagerItemHolder1(view)
                }
            }
            // For kind 1, viewType 1 gives PagerItemHolder4, otherwise PagerItemHolder3.
            1 -> {
                if (viewType == 1) {
                    val view = LayoutInflater.from(parent.context).inflate(R.layout.row_mention_user, parent, false)
                    PagerItemHolder4(view)
                } else {
                    val view = LayoutInflater.from(parent.context).inflate(R.layout.row_mention, parent, false)
                    PagerItemHolder3(view)
                }
            }
            // For kind 2, viewType 1 gives PagerItemHolder6, otherwise PagerItemHolder5.
            2 -> {
                if (viewType == 1) {
                    val view = LayoutInflater.from(parent.context).inflate(R.layout.row_mention_user, parent, false)
                    PagerItemHolder6(view)
                } else {
                    val view = LayoutInflater.from(parent.context).inflate(R.layout.row_mention, parent, false)
                    PagerItemHolder5(view)
                }
            }
            // For kind 3, viewType 1 gives PagerItemHolder8, otherwise PagerItemHolder7.
            3 -> {
                if (viewType == 1) {
                    val view = LayoutInflater.from(parent.context).inflate(R.layout.row_mention_user, parent, false)
                    PagerItemHolder8(view)
                } else {
                    val view = LayoutInflater.from(parent.context).inflate(R.layout.row_mention, parent, false)
                    PagerItemHolder7(view)
                }
            }
            // For kind 4, viewType 1 gives PagerItemHolder10, otherwise PagerItemHolder9.
            4 -> {
                if (viewType == 1) {
                    val view = LayoutInflater.from(parent.context).inflate(R.layout.row_mention_user, parent, false)
                    PagerItemHolder10(view)
                } else {
                    val view = LayoutInflater.from(parent.context).inflate(R.layout.row_mention, parent, false)
                    PagerItemHolder9(view)
                }
            }
            // For kind 5, viewType 1 gives PagerItemHolder12, otherwise PagerItemHolder11.
            5 -> {
                if (viewType == 1) {
                    val view = LayoutInflater.from(parent.context).inflate(R.layout.row_mention_user, parent, false)
                    PagerItemHolder12(view)
                } else {
                    val view = LayoutInflater.from(parent.context).inflate(R.layout.row_mention, parent, false)
                    PagerItemHolder11(view)
                }
            }
            // For kind 6, viewType 1 gives PagerItemHolder14, otherwise PagerItemHolder13.
            6 -> {
                if (viewType == 1) {
                    val view = LayoutInflater.from(parent.context).inflate(R.layout.row_mention_user, parent, false)
                    PagerItemHolder14(view)
                } else {
                    val view = LayoutInflater.from(parent.context).inflate(R.layout.row_mention, parent, false)
                    PagerItemHolder13(view)
                }
            }
            // For kind 7, viewType 1 gives PagerItemHolder16, otherwise PagerItemHolder15.
            7 -> {
                if (viewType == 1) {
                    val view = LayoutInflater.from(parent.context).inflate(R.layout.row_mention_user, parent, false)
                    PagerItemHolder16(view)
                } else {
                    val view = LayoutInflater.from(parent.context).inflate(R.layout.row_mention, parent, false)
                    PagerItemHolder15(view)
                }
            }
            // For kind 8, viewType 1 gives PagerItemHolder18, otherwise PagerItemHolder17.
            8 -> {
                if (viewType == 1) {
                    val view = LayoutInflater.from(parent.context).inflate(R.layout.row_mention_user, parent, false)
                    PagerItemHolder18(view)
                } else {
                    val view = LayoutInflater.from(parent.context).inflate(R.layout.row_mention, parent, false)
                    PagerItemHolder17(view)
                }
            }
            // For kind 9, viewType 1 gives PagerItemHolder20, otherwise PagerItemHolder19.
            9 -> {
                if (viewType == 1) {
                    val view = LayoutInflater.from(parent.context).inflate(R.layout.row_mention_user, parent, false)
                    PagerItemHolder20(view)
                } else {
                    val view = LayoutInflater.from(parent.context).inflate(R.layout.row_mention, parent, false)
                    PagerItemHolder19(view)
                }
            }
            // For kind 10, viewType 1 gives PagerItemHolder22, otherwise PagerItemHolder21.
            10 -> {
                if (viewType == 1) {
                    val view = LayoutInflater.from(parent.context).inflate(R.layout.row_mention_user, parent, false)
                    PagerItemHolder22(view)
                } else {
                    val view = LayoutInflater.from(parent.context).inflate(R.layout.row_mention, parent, false)
                    PagerItemHolder21(view)
                }
            }
            else -> {
                // Kinds outside 0..10 build PagerItemHolder24 for viewType 1 and PagerItemHolder23
                // otherwise, matching the else branch of onBindViewHolder.
                if (viewType == 1) {
                    val view = LayoutInflater.from(parent.context).inflate(R.layout.row_mention_user, parent, false)
                    PagerItemHolder24(view)
                } else {
                    val view = LayoutInflater.from(parent.context).inflate(R.layout.row_mention, parent, false)
                    PagerItemHolder23(view)
                }
            }
        }
    }
}
