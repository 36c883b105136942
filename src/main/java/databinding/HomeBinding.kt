/*
 * Holds Home's views as typed fields. The companion's inflate looks each one up once from the
 * inflated layout.
 */
package databinding

import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import com.google.android.material.chip.ChipGroup
import psycho.wids.naka.R

/**
 * Home's views: the avatar, the topic chips and the poll's frame and container.
 */
class HomeBinding(
    val root: LinearLayout,
    val avatar: ImageView,
    val chipGroup: ChipGroup,
    val voteFrame: FrameLayout,
    val fragmentContainer: FrameLayout,
) {
    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater): HomeBinding {
            // No parent is given, so the root isn't attached; the caller must set it as the
            // content view itself.
            val root = inflater.inflate(R.layout.activity_home, null, false) as LinearLayout
            // A missing id passes null into a non-null field, which fails here at once.
            return HomeBinding(
                root,
                root.findViewById(R.id.avatar),
                root.findViewById(R.id.chipGroup),
                root.findViewById(R.id.voteFrame),
                root.findViewById(R.id.fragmentContainer),
            )
        }
    }
}
