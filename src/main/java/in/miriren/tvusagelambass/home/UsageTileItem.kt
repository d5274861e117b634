/*
 * Builds one Groupie grid item per app from values fixed at construction; bind fills the icon, the
 * name and the formatted time into the item_usage_tile layout each time the tile is shown.
 */
package `in`.miriren.tvusagelambass.home

import android.graphics.drawable.Drawable
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.xwray.groupie.kotlinandroidextensions.GroupieViewHolder
import com.xwray.groupie.kotlinandroidextensions.Item
import `in`.miriren.tvusagelambass.R
import `in`.miriren.tvusagelambass.getFormattedUsageTime

/** A grid tile on Home: the app's icon, name and today's time, in the error colour past its limit. */
class UsageTileItem(
    id: Long,
    val itemPackageName: String,
    val appName: String,
    private val appIcon: Drawable?,
    val timeVisible: Long,
    private val screenTimeLimitInMs: Long?
) : Item(id) {

    override fun getLayout() = R.layout.item_usage_tile

    override fun bind(viewHolder: GroupieViewHolder, position: Int) {
        val view = viewHolder.containerView
        view.findViewById<ImageView>(R.id.tile_app_icon).setImageDrawable(appIcon)
        view.findViewById<TextView>(R.id.tile_app_name).text = appName
        view.findViewById<TextView>(R.id.tile_app_time).apply {
            text = getFormattedUsageTime(timeVisible)
            // Only a known limit counts, and strictly: with a limit of 3,600,000 ms, a time of
            // 3,600,000 ms stays white and 3,600,001 ms takes the error colour.
            val overLimit = screenTimeLimitInMs != null && timeVisible > screenTimeLimitInMs
            setTextColor(ContextCompat.getColor(context, if (overLimit) R.color.color_error else R.color.tv_white))
        }
    }
}
