/*
 * Shows filters as a row of chips where exactly one chip is checked at a time, starting with the
 * first. selectedPosition is the shared state. A click moves it, reports the chosen filter's code
 * to the listener, and rebinds the old and new chips so that bind can restyle them. The checked
 * chip gets a dark background, white text and a no-op click handler, while unchecked chips get the
 * holder's click listener.
 */
package com.obvovex.video.livechat.offers

import android.content.res.ColorStateList
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.obvovex.video.livechat.R
import com.obvovex.video.livechat.model.DiscoverData.FilterDataModel
import com.google.android.material.chip.Chip

class FilterListAdapter(
    val filters: List<FilterDataModel>,
    val filterSelectionListener: FilterSelectionListener
) : RecyclerView.Adapter<FilterListAdapter.FilterViewHolder>() {

    /**
     * Starts at 0, so the first filter is checked before any click, and no click can return the
     * adapter to having nothing selected.
     */
    private var selectedPosition = 0

    interface FilterSelectionListener {
        fun onFilterSelected(filterCode: String)
    }

    inner class FilterViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * The item layout's root view must be a Chip, or this cast throws ClassCastException when
         * the holder is created.
         */
        private val chip: Chip = itemView as Chip

        private val clickListener = View.OnClickListener { view ->
            if (adapterPosition < 0) return@OnClickListener

            val previousSelection = selectedPosition
            selectedPosition = adapterPosition
            // The listener is told before the rows are rebound. A filter with a null code is
            // reported as an empty string.
            filterSelectionListener.onFilterSelected(filters[selectedPosition].code ?: "")
            notifyItemChanged(selectedPosition)
            notifyItemChanged(previousSelection)
        }

        private fun applyCheckedState(isChecked: Boolean) {
            chip.isChecked = isChecked
            
            if (chip.isChecked) {
                // Replacing the listener with a no-op means that tapping the chip that is already
                // checked reports nothing and leaves the selection unchanged.
                chip.setOnClickListener { /* Disable click when checked */ }
                chip.chipBackgroundColor = ColorStateList.valueOf(
                    ContextCompat.getColor(chip.context, R.color.colorPrimaryDark)
                )
                chip.setTextColor(Color.WHITE)
            } else {
                chip.setOnClickListener(clickListener)
                chip.chipBackgroundColor = ColorStateList.valueOf(
                    ContextCompat.getColor(chip.context, R.color.selector_bg_chip)
                )
                chip.setTextColor(Color.BLACK)
            }
        }

        fun bind(filter: FilterDataModel, position: Int) {
            chip.text = filter.name
            applyCheckedState(position == selectedPosition)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FilterViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_discover_filter, parent, false)
        return FilterViewHolder(view)
    }

    override fun onBindViewHolder(holder: FilterViewHolder, position: Int) {
        holder.bind(filters[position], position)
    }

    override fun getItemCount(): Int = filters.size
}
