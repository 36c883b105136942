package recycler

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import psycho.wids.naka.R

/** A chat row (row_mention or row_mention_user): the sender as title, the text as subtitle. */
open class MentionViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    val titleView: TextView = view.findViewById(R.id.mention_title)
    val subtitleView: TextView = view.findViewById(R.id.mention_subtitle)
}
