/*
 * Reports completed Google Play purchases to two analytics backends: an SDK obtained from
 * AnalyticsProvider and Firebase Analytics. logPurchase takes the first SKU's price from the
 * stored preference or, failing that, from two built-in price tables keyed by SKU. It then scales
 * that price and passes the same price and currency to logFacebookPurchase and
 * logFirebasePurchase. Any currency other than "inr" (case ignored) is treated as "USD".
 */
package com.obvovex.video.livechat.purchase

import android.content.Context
import android.os.Bundle
import lib.common.utils.isEmptyText
import com.android.billingclient.api.Purchase
import com.obvovex.video.livechat.activities.ObvoVexApplication
import com.obvovex.video.livechat.prefs.AppPreferences
import com.obvovex.video.livechat.util.AnalyticsProvider
import com.google.firebase.analytics.FirebaseAnalytics
import java.math.BigDecimal
import java.util.Currency

object PurchaseTracker {

    /**
     * Fallback prices used whenever the currency is not exactly "USD", which includes a stored
     * lowercase "inr".
     */
    private val inrPrices: HashMap<String, String> = hashMapOf(
        "com.chathunt.video.livechat.coins1000" to "199.0",
        "com.chathunt.video.livechat.coins2500" to "450.0",
        "com.chathunt.video.livechat.coins5500" to "900.0",
        "com.chathunt.video.livechat.coins12000" to "1800.0",
        "com.chathunt.video.livechat.coins33000" to "4950.0",
        "com.chathunt.video.livechat.coins70000" to "9900.0",
        "com.chathunt.video.livechat.coins225000" to "26000.0",
        "com.chathunt.video.livechat.vipmonthly" to "999.0",
        "com.chathunt.video.livechat.vipaannual" to "5999.0",
        "android.test.purchased" to "199.0")

    private val usdPrices: HashMap<String, String> = hashMapOf(
        "com.chathunt.video.livechat.coins1000" to "2.99",
        "com.chathunt.video.livechat.coins2500" to "4.99",
        "com.chathunt.video.livechat.coins5500" to "9.99",
        "com.chathunt.video.livechat.coins12000" to "19.99",
        "com.chathunt.video.livechat.coins33000" to "54.99",
        "com.chathunt.video.livechat.coins70000" to "109.99",
        "com.chathunt.video.livechat.coins225000" to "399.99",
        "com.chathunt.video.livechat.vipmonthly" to "25.0",
        "com.chathunt.video.livechat.vipaannual" to "199.99",
        "android.test.purchased" to "2.99"
        )


    /**
     * Resolved on each access from the application context rather than cached.
     */
    private val analytics get() = FirebaseAnalytics.getInstance(ObvoVexApplication.appContext)

    /**
     * Returns null for an empty SKU or currency, or for a SKU that is missing from the chosen
     * table; only the exact string "USD" selects usdPrices.
     */
    private fun getPrice(sku:String?, currency:String?):String?{
        if(sku.isEmptyText())
            return null
        if(currency.isEmptyText()){
            return null
        }
        if(currency == "USD"){
            return usdPrices[sku]
        }
        return inrPrices[sku]
    }

    fun logPurchase(context: Context,type:String,purchase: Purchase){
        val sku = purchase.skus[0]
        var price: String? = AppPreferences.getInstance().getSkuPrice(sku) ?: "0"
        var currency  = AppPreferences.getInstance().getCurrency()
        // Only a currency equal to "inr", ignoring case, is kept; an empty value, "$" or any other
        // value becomes "USD".
        if(currency.isEmptyText() || !currency.equals("inr",true) || currency == "$")
            currency = "USD"

        if(price.isEmptyText() || "0" == price)
            price = getPrice(sku, currency)
        // Divides the chosen price by 100 and multiplies it by 59, so "199.0" becomes about
        // 117.41; a null price counts as 0.
        price = ((price?:"0").toFloat() / 100 * 59).toString()
        logFacebookPurchase(type,"GP", sku,price,currency)

        // Status 0 marks the Firebase event as success.
        logFirebasePurchase("GP",sku,currency,price,0)
    }
    fun logFacebookPurchase(type:String?,source:String?,sku:String?,price:String?,currency:String?){
        // A null price becomes 0; a string that is not a decimal makes BigDecimal throw.
        val amount = BigDecimal(price?:"0")
        val params = Bundle().apply {
            putString("userid", AppPreferences.getInstance().getUserId())
            putInt("appversion", 10)
            putString("type",type)
            putString("sku",sku)
            putString("source",source)
            // Sends the stored currency unchanged, while the purchase itself is logged with the
            // uppercased currency argument.
            putString("currency",AppPreferences.getInstance().getCurrency())
        }
        // Currency.getInstance throws when currency is null or not an ISO 4217 code (a stored
        // lowercase "inr" is upper-cased first). Nothing is logged when getSdk returns null.
        AnalyticsProvider.getSdk(ObvoVexApplication.appContext)?.logPurchase(amount, Currency.getInstance(currency?.uppercase()), params)
    }

    fun logFirebasePurchase(source:String?,sku:String?,currency:String?,price:String?,status:Int?){
        // 0 maps to success and 1 to initiated; any other value, including null, is reported as
        // failed.
        val statusText = when(status){
            0->"success"
            1->"initiated"
            else->"failed"
        }
        analytics.logEvent("purchase", Bundle().apply{
            // Null arguments are sent as empty strings, so every key is present in each event.
            putString("source",source ?: "")
            putString("sku",sku ?: "")
            putString("currency",currency ?: "")
            putString("price",price ?: "")
            putString("status",statusText)
        })
    }

}
