package recycler

import androidx.recyclerview.widget.RecyclerView

/** Base of the chat lists' adapters: a RecyclerView adapter over MentionViewHolder rows. */
abstract class AdapterBase : RecyclerView.Adapter<MentionViewHolder>()
