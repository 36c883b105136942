/*
 * Declares twenty-four view holder types that add no field or method to MentionViewHolder. Each
 * one takes the row's view as it is given, so only its class tells one row kind from another.
 */
package app.pager

import android.view.View
import recycler.MentionViewHolder

// MentionAdapter's rows, a pair per kind: the even one for the user's own messages, the odd one for others'.
class PagerItemHolder1(view: View) : MentionViewHolder(view)
class PagerItemHolder2(view: View) : MentionViewHolder(view)
class PagerItemHolder3(view: View) : MentionViewHolder(view)
class PagerItemHolder4(view: View) : MentionViewHolder(view)
class PagerItemHolder5(view: View) : MentionViewHolder(view)
class PagerItemHolder6(view: View) : MentionViewHolder(view)
class PagerItemHolder7(view: View) : MentionViewHolder(view)
class PagerItemHolder8(view: View) : MentionViewHolder(view)
class PagerItemHolder9(view: View) : MentionViewHolder(view)
class PagerItemHolder10(view: View) : MentionViewHolder(view)
class PagerItemHolder11(view: View) : MentionViewHolder(view)
class PagerItemHolder12(view: View) : MentionViewHolder(view)
class PagerItemHolder13(view: View) : MentionViewHolder(view)
class PagerItemHolder14(view: View) : MentionViewHolder(view)
class PagerItemHolder15(view: View) : MentionViewHolder(view)
class PagerItemHolder16(view: View) : MentionViewHolder(view)
class PagerItemHolder17(view: View) : MentionViewHolder(view)
class PagerItemHolder18(view: View) : MentionViewHolder(view)
class PagerItemHolder19(view: View) : MentionViewHolder(view)
class PagerItemHolder20(view: View) : MentionViewHolder(view)
class PagerItemHolder21(view: View) : MentionViewHolder(view)
class PagerItemHolder22(view: View) : MentionViewHolder(view)
class PagerItemHolder23(view: View) : MentionViewHolder(view)
/**
 * The last of twelve pairs; like the others it declares nothing of its own beyond the constructor.
 */
class PagerItemHolder24(view: View) : MentionViewHolder(view)
