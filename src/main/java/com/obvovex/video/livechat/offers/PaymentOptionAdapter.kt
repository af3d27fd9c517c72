/*
 * Lists payment options as single-choice radio rows and keeps the chosen index in
 * selectedPosition. Tapping a row moves the selection and refreshes the old and new rows. Only the
 * chosen radio stays checked. The tap also reports the option's offer text, either "+" plus the
 * offer or an empty string, to the listener. getSelectedOption reads the same index back, and a
 * null options list counts as zero rows.
 */
package com.obvovex.video.livechat.offers

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.obvovex.video.livechat.R
import com.obvovex.video.livechat.R.id as ViewIds
import com.obvovex.video.livechat.model.GoProData.OptionsBean
import app.common.ImageLoader

class PaymentOptionAdapter(val options: List<OptionsBean?>?, val optionSelectionListener: OptionSelectionListener) :
    RecyclerView.Adapter<PaymentOptionAdapter.PaymentOptionViewHolder>() {
    /**
     * -1 means nothing is chosen; any other value is a position in options.
     */
    var selectedPosition = -1

    /**
     * Returns null when nothing is selected, when options is null, or when the entry at the
     * selected position is null.
     */
    fun getSelectedOption(): OptionsBean? {
        return if (selectedPosition == -1) null else {
            options?.get(selectedPosition)
        }
    }

    /**
     * The checked state is taken from selectedPosition and not from the RadioButton itself, so
     * recycled views show the correct radio.
     */
    override fun onBindViewHolder(holder: PaymentOptionViewHolder, position: Int) {
        holder.bind(options?.get(position))
        holder.setChecked(selectedPosition == position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PaymentOptionViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_payment_option, parent, false)
        return PaymentOptionViewHolder(view)
    }

    override fun getItemCount(): Int {
        return options?.size ?: 0
    }

    // Every position gets its own view type.
    override fun getItemViewType(position: Int): Int {
        // Each type matches exactly one position, so a holder is only recycled back into that same
        // position. onCreateViewHolder ignores the value.
        return position
    }

    inner class PaymentOptionViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        init {
            // Clicks are caught on the cl_payment_option layout, not on the root itemView.
            itemView.findViewById<ConstraintLayout>(ViewIds.cl_payment_option)
                .setOnClickListener {
                    onItemClick(this@PaymentOptionAdapter, this@PaymentOptionViewHolder, it)
                }
        }

        private fun onItemClick(
            adapter: PaymentOptionAdapter,
            paymentOptionViewHolder: PaymentOptionViewHolder,
            it: View
        ) {
            // Example: with option 1 selected, tapping option 3 sets selectedPosition to 3. Rows 1
            // and 3 are then rebound, so onBindViewHolder unchecks row 1 and checks row 3.
            val oldSelection = adapter.selectedPosition
            val newSelection = paymentOptionViewHolder.adapterPosition
            adapter.selectedPosition = newSelection
            adapter.notifyItemChanged(oldSelection)
            adapter.notifyItemChanged(newSelection)
            // Sends the same text that bind shows in tv_offer_text for the newly chosen option.
            optionSelectionListener.onOptionSelected(getOfferText(options?.get(newSelection)))
        }

        /**
         * Example: an offer of "50" gives "+50". A null option, or an offer that
         * ImageLoader.isEmpty treats as empty, gives "".
         */
        private fun getOfferText(selectedOption: OptionsBean?): String {
            if (selectedOption == null) return ""
            else return if (ImageLoader.isEmpty(selectedOption.offer)) ""
            else "+" + selectedOption.offer
        }

        fun setChecked(isChecked: Boolean) {
            itemView.findViewById<RadioButton>(ViewIds.rb_payment_option).isChecked = isChecked
        }

        /**
         * A null option leaves the row's views unchanged.
         */
        fun bind(option: OptionsBean?) {
            if (option == null) return
            itemView.run {
                findViewById<TextView>(ViewIds.tv_option_name).text = option.name
                ImageLoader.loadImage(findViewById<ImageView>(ViewIds.iv_option), option.url)
                // The coin icon and the offer text are hidden or shown together, depending on
                // whether there is offer text.
                if (ImageLoader.isEmpty(getOfferText(option))) {
                    ImageLoader.hide(findViewById(ViewIds.iv_coin))
                    ImageLoader.hide(findViewById(ViewIds.tv_offer_text))
                } else {
                    ImageLoader.show(findViewById(ViewIds.iv_coin))
                    ImageLoader.show(findViewById(ViewIds.tv_offer_text))
                    findViewById<TextView>(ViewIds.tv_offer_text).text = getOfferText(option)
                }
            }
        }
    }

    /**
     * On each selection the host receives either the "+offer" text or an empty string.
     */
    interface OptionSelectionListener {
        fun onOptionSelected(offerText: String)
    }
}
