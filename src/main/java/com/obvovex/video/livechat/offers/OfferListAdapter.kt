/*
 * Binds offer rows in a list and shows the offer's content in each row. If the offer carries a
 * non-blank message, the row is not filled and the message goes to the listener instead. Otherwise
 * the row shows the banner, logo, name, coin amount, tagline and a nested list of steps. Tapping
 * the row opens the tracking URL and logs a select-item analytics event. Tapping a step goes
 * through the nested OfferStepsAdapter callback to the same URL. BaseAdapter2 builds the rows from
 * getItemLayoutRes and createViewHolder.
 */
package com.obvovex.video.livechat.offers

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.obvovex.video.livechat.R
import com.obvovex.video.livechat.R.id as ViewIds
import com.obvovex.video.livechat.model.offer.OfferListModel
import com.obvovex.video.livechat.model.offer.Step
import com.obvovex.video.livechat.util.AppUtils
import com.obvovex.video.livechat.util.BaseAdapter2
import com.obvovex.video.livechat.util.BaseViewHolder
import com.google.firebase.analytics.FirebaseAnalytics
import app.common.ImageLoader

class OfferListAdapter(private val offerInteractionListener: OfferInteractionListener) :
    BaseAdapter2<OfferListModel, OfferListAdapter.OfferViewHolder>(ArrayList()) {

    /**
     * Exposes the constructor listener so bind can hand it a message.
     */
    val listener: OfferInteractionListener
        get() = offerInteractionListener

    /**
     * Runs on every bind, so a recycled row gets a fresh layout manager and a fresh
     * OfferStepsAdapter for the new offer's steps. A null recyclerView turns both assignments into
     * no-ops.
     */
    private fun setupStepsList(context: Context, steps: List<Step>?, recyclerView: RecyclerView?, url: String?) {
        recyclerView?.layoutManager = LinearLayoutManager(context)
        recyclerView?.adapter = OfferStepsAdapter(steps) {
            openLink(context, url)
        }
    }

    /**
     * A null url does nothing; any other value goes to AppUtils.openUrl.
     */
    private fun openLink(context: Context, url: String?) {
        url?.let { AppUtils.openUrl(context, it) }
    }

    /**
     * Declared inner so its methods can reach the adapter's private setupStepsList and openLink.
     */
    inner class OfferViewHolder(itemView: View) : BaseViewHolder<OfferListModel>(itemView) {
        init {
            // Set once when the holder is created. The item is looked up by position at click time
            // because the holder is reused for other offers.
            itemView.setOnClickListener {
                onItemClick(this@OfferViewHolder, this@OfferListAdapter, itemView, it)
            }
        }

        private fun onItemClick(holder: OfferViewHolder, adapter: OfferListAdapter, itemView: View, it: View) {
            // bindingAdapterPosition is negative when the holder is no longer bound. The early
            // return keeps items from being indexed with a negative value.
            val position = holder.bindingAdapterPosition
            if (position < 0) return
            val offerListModel = adapter.items[position]
            // Only offers with an id are opened and logged; taps on rows without an id do nothing.
            if (offerListModel.id != null) {
                AppUtils.openUrl(itemView.context, offerListModel.trackingUrl)

                // Logs SELECT_ITEM with the id and name as strings. Calling toString on a null
                // name gives the text "null".
                FirebaseAnalytics.getInstance(itemView.context).run {
                    logEvent(FirebaseAnalytics.Event.SELECT_ITEM, Bundle().apply {
                        putString(FirebaseAnalytics.Param.ITEM_ID, offerListModel.id.toString())
                        putString(FirebaseAnalytics.Param.ITEM_NAME, offerListModel.name.toString())
                    })
                }
            }


        }

        /**
         * Opens the offer's tracking URL. The click listener set on the steps list in bind calls
         * this.
         */
        private fun onOfferRowClick(
            adapter: OfferListAdapter,
            holder: OfferViewHolder,
            offerListModel: OfferListModel,
            it: View
        ) {
            val offerUrl = offerListModel.trackingUrl
            adapter.openLink(holder.itemView.context, offerUrl)
        }

        /**
         * A non-blank message takes priority over the offer content and is passed to showMessage.
         */
        override fun bind(offerListModel: OfferListModel) {
            val message = offerListModel.message
            if (message.isNullOrBlank()) {
                itemView.run {
                    ImageLoader.loadBanner(findViewById(ViewIds.iv_offer_banner), offerListModel.banner)
                    ImageLoader.loadImage(findViewById(ViewIds.iv_offer_logo), offerListModel.logo)
                    findViewById<TextView>(ViewIds.tv_offer_name).text = offerListModel.name
                    // The amount_format resource is filled with the offer's coins as its format
                    // argument.
                    findViewById<TextView>(ViewIds.tv_offer_amount)
                        .text =
                        String.format(itemView.context.resources.getString(R.string.amount_format), offerListModel.coins)
                    findViewById<TextView>(ViewIds.tv_offer_tagline).text = offerListModel.tagline
                    // The steps heading also receives coins as its format argument.
                    findViewById<TextView>(ViewIds.tv_offer_steps)
                        .text = String.format(
                        itemView.context.resources.getString(R.string.steps_to_follow_to_earn_free_coins),
                        offerListModel.coins
                    )
                    setupStepsList(
                        itemView.context,
                        offerListModel.steps,
                        findViewById(ViewIds.rv_offer_steps),
                        offerListModel.trackingUrl
                    )
                    // Looks up the same view that was passed to setupStepsList. Both this listener
                    // and the step callback lead to the tracking URL.
                    findViewById<RecyclerView>(ViewIds.rv_offer_steps).setOnClickListener {
                        onOfferRowClick(this@OfferListAdapter, this@OfferViewHolder, offerListModel, it)
                    }
                }
            } else listener.showMessage(message)
        }
    }

    /**
     * Every row uses item_offer, whatever the viewType.
     */
    public override fun getItemLayoutRes(viewType: Int): Int {
        return R.layout.item_offer
    }

    public override fun createViewHolder(itemView: View, viewType: Int): OfferViewHolder {
        return OfferViewHolder(itemView)
    }

    /**
     * Implemented by the host, which displays an offer's message in place of that offer's row
     * content.
     */
    interface OfferInteractionListener {
        fun showMessage(message: String?)
    }
}
