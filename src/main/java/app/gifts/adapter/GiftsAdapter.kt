/*
 * Shows gifts in a RecyclerView, filling each row's image and formatted description from the Gift
 * at that position. A tap goes from the holder's click handler back to the adapter's list and on
 * to the optional listener.
 */
package app.gifts.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import app.common.ImageLoader
import com.obvovex.video.livechat.R.id as GiftIds
import com.obvovex.video.livechat.R.layout as GiftLayouts
import com.obvovex.video.livechat.R.string as GiftStrings
import com.obvovex.gifts.models.Gift

class GiftsAdapter(val gifts: List<Gift>, val listener: OnGiftClickListener?) : RecyclerView.Adapter<GiftsAdapter.GiftViewHolder>() {

    override fun onBindViewHolder(holder: GiftViewHolder, position: Int) {
        holder.bind(gifts[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GiftViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(GiftLayouts.item_gift, parent, false)
        return GiftViewHolder(view)
    }

    inner class GiftViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        init {
            itemView.setOnClickListener(this::handleClick)
        }

        private fun handleClick(view: View) {
            onGiftClicked()
        }

        private fun onGiftClicked() {
           val position = adapterPosition
            // adapterPosition is negative (RecyclerView.NO_POSITION, -1) while the holder has no
            // current item, so such a tap is dropped rather than indexing gifts with -1.
            if (position < 0) return
            listener?.onGiftSelected(gifts[position])
        }

        fun bind(gift: Gift) {
            val iv: ImageView = itemView.findViewById(GiftIds.iv_gift)
            ImageLoader.loadImage(iv, gift.img)

            val tv: AppCompatTextView = itemView.findViewById(GiftIds.tv_gift_desc)
            // gift_desc is used as a format string with name first and coins second, so its
            // placeholders must follow that order.
            val text = String.format(itemView.context.getString(GiftStrings.gift_desc), gift.name, gift.coins)
            tv.text = text
        }
    }

    override fun getItemCount(): Int {
        return gifts.size
    }

    /**
     * Returning the position gives every row its own view type, so a holder is only reused for
     * that same position.
     */
    override fun getItemViewType(position: Int): Int {
        return position
    }

    interface OnGiftClickListener {
        fun onGiftSelected(gift: Gift)
    }
}
