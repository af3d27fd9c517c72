package com.obvovex.video.livechat.util

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.LayoutRes
import androidx.recyclerview.widget.RecyclerView

/**
 * items is the list passed in, not a copy, so updateItems also changes the caller's list.
 */
abstract class BaseAdapter2<T, R : BaseViewHolder<T>>(
    initialData: ArrayList<T>,
) : RecyclerView.Adapter<R>() {
    /**
     * The list of items.
     * */
    protected val items = initialData

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): R {
        val view = LayoutInflater.from(parent.context)
            .inflate(getItemLayoutRes(viewType), parent, false)
        return createViewHolder(view, viewType)
    }

    override fun onBindViewHolder(holder: R, position: Int) {
        val item = getItem(position)
        holder.bind(item)
    }

    /**
     * Get the item layout resource id.
     * */
    @LayoutRes
    abstract fun getItemLayoutRes(viewType: Int): Int

    /**
     * Create a view holder.
     * */
    abstract fun createViewHolder(view: View, viewType: Int): R

    /**
     * Get the item at the given position.
     * @param position the position of the item.
     * @return the item.
     * */
    private fun getItem(position: Int): T {
        return items[position]
    }

    /**
     * Override the item count.
     * @return the item count.
     * */
    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * Update all items.
     * @param newItems the new items.
     * @param clear if true, the items will be cleared before adding the new items.
     * */
    fun updateItems(newItems: ArrayList<T>?, clear: Boolean) {
        // A null list is ignored. Clearing redraws everything. Appending notifies only the new
        // range, starting at the old size, e.g. 20 items plus 10 new notifies positions 20 to 29.
        if (newItems != null) {
            if (clear) {
                items.clear()
                items.addAll(newItems)
                notifyDataSetChanged()
            } else {
                // Read before addAll, since the inserted range starts at the old size.
                val size = items.size
                items.addAll(newItems)
                notifyItemRangeInserted(size, newItems.size)
            }
        }
    }
}
