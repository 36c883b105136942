/*
 * Feeds the onboarding pager from the fixed slides list: the pager reads getItemCount, creates
 * SlideHolders from item_slide as it needs them, and binds slide n to page n.
 */
package app.pager

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import psycho.wids.naka.R
import psycho.wids.naka.clas.Slide
import psycho.wids.naka.startup.OnbardAct

/**
 * One pager page per slide: its image, its text and its background colour.
 */
class PagerItemAdapter(
    private val activity: OnbardAct,
    private val slides: List<Slide>,
) : RecyclerView.Adapter<PagerItemAdapter.SlideHolder>() {

    /**
     * The two child views are looked up once, when the holder is made, so each bind only sets
     * their contents.
     */
    class SlideHolder(view: View) : RecyclerView.ViewHolder(view) {
        val image: ImageView = view.findViewById(R.id.slide_image)
        val text: TextView = view.findViewById(R.id.slide_text)
    }

    /**
     * The parent is passed for its layout params, with false so the RecyclerView attaches the view
     * itself.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SlideHolder =
        SlideHolder(activity.layoutInflater.inflate(R.layout.item_slide, parent, false))

    override fun getItemCount(): Int = slides.size

    override fun onBindViewHolder(holder: SlideHolder, position: Int) {
        val slide = slides[position]
        holder.image.setImageResource(slide.imageRes)
        holder.text.text = slide.text
        // The colour is set on the whole page view, so it fills the page behind the image and
        // text.
        holder.itemView.setBackgroundColor(slide.backgroundColor)
    }
}
