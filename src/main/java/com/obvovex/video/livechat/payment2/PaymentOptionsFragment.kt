/*
 * Shows a purchase summary with a list of payment options, and reports the chosen option's mode
 * and paytype when proceed is tapped. newInstance keeps the option list and listener in companion
 * fields and puts the text and cost in the arguments bundle. onActivityCreated then binds the
 * text, builds a PaymentOptionAdapter over the stored list and wires the button. The adapter calls
 * onOptionSelected to show or hide an offer line, and onPayClicked passes the adapter's current
 * selection to the stored listener.
 */
package com.obvovex.video.livechat.payment2

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import base.core.common.ui.CoreFragment
import com.obvovex.video.livechat.R
import com.obvovex.video.livechat.R.id as ViewIds
import com.obvovex.video.livechat.model.GoProData.OptionsBean
import com.obvovex.video.livechat.offers.PaymentOptionAdapter
import lib.common.utils.hide
import lib.common.utils.isEmptyText
import lib.common.utils.show

class PaymentOptionsFragment : CoreFragment(), PaymentOptionAdapter.OptionSelectionListener {

    private var purchaseText: String? = null
    private var purchaseCost: String? = null

    private var adapter: PaymentOptionAdapter? = null


    /**
     * Receives the mode and paytype of the option selected in the adapter; either may be null when
     * no option is selected.
     */
    interface OnPaymentModeListener{
        fun onPaymentModeSelected(mode:String?, paytype:String?)
    }

    private fun readArguments(savedInstanceState: Bundle?) {
        // Reads the same keys newInstance writes; a null bundle leaves both null, and the text
        // views then show empty text.
        purchaseText = savedInstanceState?.getString("PURCHASE_TEXT")
        purchaseCost = savedInstanceState?.getString("PURCHASE_COST")
    }

    private fun setupOptionsList() {
        // A null or empty stored list triggers finish(); the adapter below is built from the same
        // list either way.
        if (optionsList == null || optionsList!!.isEmpty()) finish()
        adapter = PaymentOptionAdapter(optionsList,this)
        view!!.findViewById<RecyclerView>(ViewIds.rv_payment_options).layoutManager = LinearLayoutManager(context)
        view!!.findViewById<RecyclerView>(ViewIds.rv_payment_options).adapter = adapter
    }

    private fun bindPurchaseText() {
        view!!.findViewById<TextView>(ViewIds.tv_purchase_text).text = purchaseText
        view!!.findViewById<TextView>(ViewIds.tv_purchase_cost).text = purchaseCost
    }

    private fun setupPayClick() {
        view!!.findViewById<TextView>(ViewIds.tv_proceed).setOnClickListener(this::onPayClicked)
    }

    private fun onPayClicked(view: View) {
        // Does nothing unless newInstance has stored a listener.
        otherModeListener?.let { listener ->
            val mode = adapter?.getSelectedOption()?.mode
            val paytype = adapter?.getSelectedOption()?.paytype
            listener.onPaymentModeSelected(mode,paytype)
        }
    }

    override fun onOptionSelected(offer: String) {
        // Called by the adapter with the selected option's offer text; an empty offer hides the
        // line, otherwise it is shown with that text.
        if (offer.isEmptyText())
        {
            view!!.findViewById<View>(ViewIds.tv_offer_text).hide()
        }
        else
        {
            view!!.findViewById<View>(ViewIds.tv_offer_text).show()
            view!!.findViewById<TextView>(ViewIds.tv_offer_text).text = offer
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // A restored state bundle takes precedence over the arguments set in newInstance.
        readArguments(savedInstanceState ?: arguments)
        bindPurchaseText()
        setupOptionsList()
        setupPayClick()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.layout_payment_options, container, false)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // When arguments exist, they are handed to super instead of outState.
        super.onSaveInstanceState(arguments ?: outState)
    }

    companion object {

        private var optionsList: List<OptionsBean> ? = null
        private var otherModeListener: OnPaymentModeListener ? = null

        fun newInstance(purchaseCost: String?, purchaseText: String?,list: List<OptionsBean>?,
                        otherPaymentModeListener: OnPaymentModeListener)
                : PaymentOptionsFragment
        {
            // These overwrite the companion values shared by every instance, so the latest call
            // decides the list and listener that all fragments use.
            optionsList = list
            otherModeListener = otherPaymentModeListener
            val args = Bundle().apply {
                putString("PURCHASE_TEXT", purchaseText)
                putString("PURCHASE_COST", purchaseCost)
            }
            val fragment = PaymentOptionsFragment()
            fragment.arguments = args
            return fragment
        }
    }
}
