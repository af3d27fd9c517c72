/*
 * Polls the payment-status endpoint for one receipt while a countdown runs, then shows the result.
 * onCreate reads receiptId and waitDuration (seconds) from the extras and starts a CountDownTimer
 * whose ticks each call verifyPurchase. A response with status 0 or 2 cancels the timer, shows
 * that status and logs the purchase. Any other response body is only stored, and polling
 * continues. If time runs out, showPurchaseResult shows whatever purchaseModel last held, and
 * onDestroy cancels the timer.
 */
package com.obvovex.video.livechat.activities

import android.os.Bundle
import android.os.CountDownTimer
import com.obvovex.video.livechat.R
import com.obvovex.video.livechat.model.payment.VerifyPurchaseModel
import com.obvovex.video.livechat.purchase.PurchaseTracker
import com.obvovex.video.livechat.service.ApiClientFactory
import com.obvovex.video.livechat.util.AppUtils
import core.network.api.callback.ApiResponseCallback
import retrofit2.Call
import retrofit2.Response

class PaymentProcessingActivity : BaseActivity() {
    /**
     * Passed unchanged to getPaymentStatus, even when no extra supplied it.
     */
    private var receiptId: String? = null
    private var waitDuration: Int = 30
    private var timer: CountDownTimer? = null
    /**
     * Overwritten by every response that has a body, whatever its status, so onFinish reports the
     * latest one.
     */
    private var purchaseModel : VerifyPurchaseModel? = null

    /**
     * Failures and empty bodies are ignored; the next tick simply retries.
     */
    private fun verifyPurchase(){
        ApiClientFactory.createApiService().getPaymentStatus(receiptId)
            .enqueue(object : ApiResponseCallback<VerifyPurchaseModel?>() {

                override fun onResponse(
                    call: Call<VerifyPurchaseModel?>,
                    response: Response<VerifyPurchaseModel?>?
                ) {
                    response?.body()?.let{
                        purchaseModel = it
                        // Cancelling the timer stops onFinish from running, so the result is shown
                        // once through this path.
                        if(purchaseModel?.status == 0 || purchaseModel?.status == 2){
                            timer?.cancel()
                            AppUtils.showPaymentStatus(this@PaymentProcessingActivity, purchaseModel?.message,  purchaseModel?.status?.toString())
                            logPurchase()
                        }
                    }
                }
                override fun onFailure(call: Call<VerifyPurchaseModel?>, t: Throwable) { }
            })
    }

    /**
     * Both trackers get the same fields in different argument orders. Call this only after
     * purchaseModel is set.
     */
    private fun logPurchase(){
        PurchaseTracker.apply {
            logFacebookPurchase("inapp", purchaseModel?.purchaseSource, purchaseModel?.sku, purchaseModel?.purchaseAmount, purchaseModel?.currency)
            logFirebasePurchase(purchaseModel?.purchaseSource, purchaseModel?.sku, purchaseModel?.currency, purchaseModel?.purchaseAmount, purchaseModel?.status)
        }
    }
    /**
     * Runs when time is up. purchaseModel is still null if no response body ever arrived, and then
     * nothing is logged.
     */
    private fun showPurchaseResult() {
        // With no response body, the message and status passed here are both null.
        AppUtils.showPaymentStatus(this, purchaseModel?.message,  purchaseModel?.status?.toString())
        if (purchaseModel != null) logPurchase()
    }

    private fun startCountdown(){
        // Example: waitDuration 30 gives 30000 ms with a 3000 ms interval, so roughly ten status
        // requests are made before onFinish.
        timer = object : CountDownTimer((waitDuration.times(1000)).toLong(), 3000) {
            override fun onTick(millisUntilFinished: Long) {
                verifyPurchase()
            }
            override fun onFinish() {
                showPurchaseResult()
            }
        }.start()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_processing_payment)
        receiptId = intent.extras?.getString("receiptId")
        // Bundle.getInt returns 0 for a missing key, so the 30 default applies only when extras is
        // null. A value of 0 makes the timer finish almost at once.
        waitDuration = intent.extras?.getInt("waitDuration")?: 30
        startCountdown()
    }
    /**
     * Cancelling stops further polling once the activity is gone.
     */
    override fun onDestroy() {
        super.onDestroy()
        timer?.cancel()
    }
}
