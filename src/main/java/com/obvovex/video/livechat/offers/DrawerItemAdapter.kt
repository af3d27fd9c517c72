/*
 * Shows the drawer entries in a RecyclerView and keeps one of them highlighted. onBindViewHolder
 * compares each position with selectedPosition to choose a grey or transparent background. A tap
 * only reports the position to listener: the adapter never sets selectedPosition itself, so its
 * owner must.
 */
package com.obvovex.video.livechat.offers

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.obvovex.video.livechat.R
import com.obvovex.video.livechat.interfaces.NavigationDrawerCallbacks
import com.obvovex.video.livechat.items.LabeledIcon

/**
 * The navigation drawer's entries (icon and name). A tap reports the entry's position to the
 * listener; the selected entry is highlighted.
 */
class DrawerItemAdapter(private val items: List<LabeledIcon>) :
    RecyclerView.Adapter<DrawerItemAdapter.DrawerItemViewHolder>() {

    var listener: NavigationDrawerCallbacks? = null

    /**
     * NO_POSITION (-1) means no row is highlighted, and the setter skips negative values when
     * notifying.
     */
    var selectedPosition = RecyclerView.NO_POSITION
        set(value) {
            // The old value is kept before the write so that both rows redraw. Setting 2 after 5
            // refreshes row 5 to clear its highlight and row 2 to show it.
            val previous = field
            field = value
            if (previous >= 0) notifyItemChanged(previous)
            if (value >= 0) notifyItemChanged(value)
        }

    inner class DrawerItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        init {
            itemView.setOnClickListener {
                // A row that is being removed or is not yet laid out reports a negative position,
                // and such taps are dropped.
                if (adapterPosition < 0) return@setOnClickListener
                listener?.onNavigationDrawerItemSelected(adapterPosition)
            }
        }

        fun bind(item: LabeledIcon, selected: Boolean) {
            itemView.findViewById<ImageView>(R.id.drawer_item_icon).setImageDrawable(item.icon)
            itemView.findViewById<TextView>(R.id.drawer_item_name).text = item.name
            // The background is set on every bind, in both cases, so a recycled row never keeps an
            // old highlight.
            itemView.setBackgroundColor(
                if (selected) ContextCompat.getColor(itemView.context, R.color.background_grey) else Color.TRANSPARENT
            )
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DrawerItemViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_drawer, parent, false)
        return DrawerItemViewHolder(view)
    }

    override fun onBindViewHolder(holder: DrawerItemViewHolder, position: Int) {
        holder.bind(items[position], position == selectedPosition)
    }

    override fun getItemCount(): Int = items.size
}
