package com.obvovex.video.livechat.util

import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * bind runs again each time the holder is reused for another position.
 */
abstract class BaseViewHolder<T>(itemView: View) : RecyclerView.ViewHolder(itemView) {
    /**
     * Bind the data to the view.
     * @param item The data to be displayed.
     * */
    abstract fun bind(item: T)
}
