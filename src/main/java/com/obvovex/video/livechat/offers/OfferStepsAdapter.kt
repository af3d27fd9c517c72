/*
 * Shows each step's headline in a nested list and reports any step tap through takeAction. The tap
 * is reported without saying which step was tapped. A null step list is replaced by an empty
 * ArrayList, so the adapter never holds null.
 */
package com.obvovex.video.livechat.offers

import android.view.View
import android.widget.TextView

import com.obvovex.video.livechat.R
import com.obvovex.video.livechat.R.id as ViewIds
import com.obvovex.video.livechat.model.offer.Step
import com.obvovex.video.livechat.util.BaseAdapter2
import com.obvovex.video.livechat.util.BaseViewHolder

/**
 * Every row shares takeAction. OfferListAdapter passes a lambda that opens the offer's tracking
 * URL.
 */
class OfferStepsAdapter(list: List<Step>?, val takeAction: () -> Unit) :
    BaseAdapter2<Step, OfferStepsAdapter.StepViewHolder>(ArrayList(list ?: listOf())) {

    inner class StepViewHolder(itemView: View) : BaseViewHolder<Step>(itemView) {
        init {
            itemView.setOnClickListener {
                onStepClick(this@OfferStepsAdapter, it)
            }
        }

        private fun onStepClick(adapter: OfferStepsAdapter, it: View) {
            adapter.takeAction.invoke()
        }

        /**
         * Only the headline is shown, and a null headline leaves the TextView empty.
         */
        override fun bind(step: Step) {
            itemView.run {
                findViewById<TextView>(ViewIds.tv_step_headline)
                    .text = step.headline
            }
        }
    }

    public override fun getItemLayoutRes(viewType: Int): Int {
        return R.layout.item_offer_steps
    }

    public override fun createViewHolder(itemView: View, viewType: Int): StepViewHolder {
        return StepViewHolder(itemView)
    }
}
