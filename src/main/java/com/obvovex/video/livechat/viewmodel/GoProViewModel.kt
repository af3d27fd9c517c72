package com.obvovex.video.livechat.viewmodel

import androidx.lifecycle.ViewModel
import com.obvovex.video.livechat.model.GoProData.GoPlanData
import com.obvovex.video.livechat.model.GoProData.GoProBean
import com.obvovex.video.livechat.model.GoProData.GoProPlan
import com.obvovex.video.livechat.model.GoProData.OptionsBean
import com.obvovex.video.livechat.util.AppUtils

/**
 * ViewModel that holds the Go Pro plan selection.
 *
 * Besides managing the selected plan, it also exposes helper getters that
 * produce formatted strings for the UI.
 */
class GoProViewModel : ViewModel() {

    private companion object {

        private const val MONTHLY_PLAN_TITLE = "VIP Monthly Plan"
        private const val ANNUAL_PLAN_TITLE = "VIP Annually Plan"
        private const val COINS_FORMAT = "%s Coins"
    }

    /**
     * Describes the category of the currently selected plan.
     */
    enum class PlanType {
        COINS,
        MONTHLY,
        ANNUALLY
    }

    private var goProBean: GoProBean? = null
    private var coinsPlan: GoProPlan? = null
    private var vipPlan: GoProPlan? = null

    /**
     * The specific plan picked by the user, or `null` when none is selected.
     */
    var planData: GoPlanData? = null
        private set

    /**
     * Title of the selected plan.
     *
     * It is recomputed every time a new plan is selected.
     */
    var planTitle: String? = null
        private set

    /**
     * Stays null until selectPlan runs, so the getters treat that case as non-coins.
     */
    private var planType: PlanType? = null

    /**
     * Plan name that identifies the coin plans.
     */
    private val planNameCoins = "Coins"

    /**
     * Plan name that identifies the VIP plans.
     */
    private val planNameVip = "Vip"

    /**
     * Build the formatted display string for the currently selected plan's
     * price. INR is shown as the rupee sign, any other currency as given.
     */
    fun getPriceText(): String {
        // INR becomes the rupee sign and any other currency code passes through unchanged, so
        // "USD" stays "USD" in front of the formatted price.
        val currency = goProBean
            ?.takeIf { it.currency == "INR" }
            ?.let { "\u20b9" }
            ?: goProBean?.currency

        return currency + AppUtils.formatPrice(planData?.price)
    }

    /**
     * For a coins plan the amount of coins is returned, otherwise the plan
     * title.
     */
    fun getCoinsText(): String? {
        return if (planType == PlanType.COINS) {
            planData?.coins.toString()
        } else {
            planTitle
        }
    }

    /**
     * Provide the list of available payment options for the current plan
     * selection, taken from the coins plan or the VIP plan.
     */
    fun getOptions(): List<OptionsBean?>? {
        // Monthly, annual and no selection at all read the VIP plan's options.
        return if (planType == PlanType.COINS) coinsPlan?.options else vipPlan?.options
    }

    /**
     * Check whether the current plan has any option whose mode is not "1".
     */
    fun hasPaidOptions(): Boolean {
        // An option counts as paid when its mode is anything but "1", including a null option or a
        // null mode. No plan or no options gives false.
        val options = (if (planType == PlanType.COINS) coinsPlan else vipPlan)
            ?.options
        return options?.any { it?.mode != "1" } == true
    }

    /**
     * Cache the fetched Go Pro configuration and separate the plans by type.
     */
    fun setGoProBean(goProBean: GoProBean?) {
        this.goProBean = goProBean
        goProBean?.run {
            // Names match case-insensitively, and a plan matching neither name is ignored. If two
            // plans share a name, the last one wins. A previously cached plan is kept when new
            // data lacks that name.
            data?.forEach { plan ->
                when {
                    plan.name.equals(planNameCoins, ignoreCase = true) ->
                        coinsPlan = plan
                    plan.name.equals(planNameVip, ignoreCase = true) ->
                        vipPlan = plan
                }
            }
        }
    }

    /**
     * Store the user selected plan and update the derived title and type.
     */
    fun selectPlan(planData: GoPlanData?) {
        this.planData = planData
        // Only skuType "subs" counts as a subscription. Any other value, including a null
        // selection, is treated as a coins plan.
        if (planData?.skuType == "subs") {
            if (planData?.isYearly == true) {
                planTitle = ANNUAL_PLAN_TITLE
                planType = PlanType.ANNUALLY
            } else {
                planTitle = MONTHLY_PLAN_TITLE
                planType = PlanType.MONTHLY
            }
        } else {
            // For 100 coins the title becomes "100 Coins".
            planTitle = String.format(COINS_FORMAT, planData?.coins)
            planType = PlanType.COINS
        }
    }
}
