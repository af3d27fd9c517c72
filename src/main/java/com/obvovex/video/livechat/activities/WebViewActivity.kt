/*
 * Opens the payment URL passed in the WEB_URL extra and hands the user to a processing screen once
 * payment looks complete. A upi-scheme URL goes to an app chooser, a link matched by the
 * wallet-link check goes to the wallet app if it is installed, and anything else loads in the
 * WebView. Completion is detected by a result from the external app, by the WebView starting to
 * load the confirm URL, or by the JavaScript bridge reporting a payment-link page whose body
 * contains PAID. Each path calls launchProcessing with a wait, which forwards the receipt id to
 * PaymentProcessingActivity and closes this screen.
 */
package com.obvovex.video.livechat.activities

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.URLUtil
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import android.widget.Toast
import com.obvovex.video.livechat.R
import com.obvovex.video.livechat.R.id as ViewIds
import com.obvovex.video.livechat.util.ToastUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import lib.common.utils.apps.PackageChecker
import lib.common.utils.hide
import lib.common.utils.show

class WebViewActivity : Activity() {

    /**
     * These request codes tell onActivityResult which external app returned.
     */
    private val upiRequestCode = 1239
    private val paytmRequestCode = 1240

    /**
     * Read from the receiptId extra in onCreate and forwarded by launchProcessing; it may be null.
     */
    private var receiptId: String? = null
    /**
     * Created on first use, so packageManager is read only after the activity exists.
     */
    private val packageCheckerHolder = lazy { PackageChecker(packageManager) }

    private val razorpayPaymentLinkPrefix = "https://razorpay.com/payment-link/inv_"

    /**
     * Volatile because the JavaScript bridge reads it on a different thread from the WebView
     * client that writes it.
     */
    @Volatile
    private var currentPageUrl: String? = null

    private val getConfirmUrl: String
        get() = "https://payments.example/payment_confirm"

    private val packageChecker: PackageChecker
        get() = packageCheckerHolder.value

    /**
     * A successful UPI result passes a wait of 30, and a wallet-app result passes 180 whatever its
     * result code. Anything else, including a cancelled UPI payment, shows a failure toast and
     * closes.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when {
            requestCode == upiRequestCode && resultCode == RESULT_OK -> launchProcessing(30)
            requestCode == paytmRequestCode -> launchProcessing(180)
            else -> {
                ToastUtil.showToast(getString(R.string.transaction_failed))
                finish()
            }
        }
    }

    override fun onBackPressed() {
        // Goes back inside the WebView only when it has history and a current URL; otherwise the
        // default back handling runs.
        if (this.findViewById<WebView>(ViewIds.web_view).canGoBack() && !TextUtils.isEmpty(this.findViewById<WebView?>(ViewIds.web_view)?.url)) {
            this.findViewById<WebView>(ViewIds.web_view).goBack()
        } else {
            super.onBackPressed()
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.setContentView(R.layout.webview_layout)

        // Without a URL there is nothing to pay, so the activity closes before any WebView setup.
        val urlTxt = this.intent.extras?.getString("WEB_URL")

        if (TextUtils.isEmpty(urlTxt)) {
            this.finish()
            return
        }

        this.receiptId = this.intent.extras?.getString("receiptId")

        // Third-party cookies are allowed only on API 21 and later, where this call exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) CookieManager.getInstance().setAcceptThirdPartyCookies(this.findViewById<WebView>(ViewIds.web_view), true)

        this.findViewById<WebView?>(ViewIds.web_view)?.webViewClient = PaymentWebViewClient()
        this.findViewById<WebView>(ViewIds.web_view).settings.domStorageEnabled = true
        this.findViewById<WebView>(ViewIds.web_view).settings.javaScriptEnabled = true
        this.findViewById<WebView>(ViewIds.web_view).settings.loadWithOverviewMode = true
        this.findViewById<WebView>(ViewIds.web_view).settings.useWideViewPort = true
        // Page scripts reach the bridge under this name, which the script injected in
        // onPageFinished calls.
        this.findViewById<WebView>(ViewIds.web_view).addJavascriptInterface(PaymentJsBridge(), "RAZORPAY_CALLBACK")

        val url = Uri.parse(urlTxt)
        when (url.scheme) {
            "upi" -> {
                // When no app can take the UPI intent, the user is told and the screen closes; the
                // chooser's outcome arrives in onActivityResult.
                if (packageChecker.hasUpiApp()) {
                    startActivityForResult(
                        Intent.createChooser(
                            Intent(Intent.ACTION_VIEW, url),
                            getString(R.string.pay_using)
                        ), upiRequestCode
                    )
                } else {
                    ToastUtil.showToast(getString(R.string.no_upi_app))
                    finish()
                }
            }

            else -> when {
                urlTxt?.contains("paytm.me") == true -> {
                    // When the wallet app is missing, the same link loads in the WebView instead.
                    if (packageChecker.hasPaytmApp()) {
                        startActivityForResult(
                            Intent(Intent.ACTION_VIEW, url),
                            paytmRequestCode
                        )
                    } else {
                        this.findViewById<WebView>(ViewIds.web_view).loadUrl(urlTxt.toString())
                    }
                }

                else -> this.findViewById<WebView>(ViewIds.web_view).loadUrl(urlTxt.toString())
            }
        }
    }

    /**
     * Calling finish right after startActivity keeps this screen off the back stack, so leaving
     * processing does not reopen the payment page.
     */
    private fun launchProcessing(delay: Int) {
        val processingIntent = Intent(this, PaymentProcessingActivity::class.java)
            .putExtra("receiptId", receiptId)
            .putExtra("waitDuration", delay)
        startActivity(processingIntent)
        finish()
    }

    private inner class PaymentWebViewClient : WebViewClient() {
        /**
         * The URL is stored before the script is injected, so processContent checks the page that
         * produced the text. The progress bar shown in shouldOverrideUrlLoading is hidden here.
         */
        override fun onPageFinished(view: WebView?, url: String?) {
            // Razorpay payment-link pages pass their body text back through the JS bridge
            currentPageUrl = url
            if (url.orEmpty().startsWith(razorpayPaymentLinkPrefix)) {
                this@WebViewActivity.findViewById<WebView>(ViewIds.web_view).loadUrl(
                    "javascript:window.RAZORPAY_CALLBACK.processContent(document.getElementsByTagName('body')[0].innerText);"
                )
            }
            super.onPageFinished(view, url)
            this@WebViewActivity.findViewById<ProgressBar>(ViewIds.progress_bar).hide()
        }

        /**
         * Reaching the confirm URL counts as success, and processing starts with a wait of 30 as
         * soon as that page begins loading.
         */
        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)
            currentPageUrl = url
            if (url?.startsWith(getConfirmUrl) == true) {
                launchProcessing(30)
            }
        }

        /**
         * Every request shows the progress bar. Returning false lets the WebView load http and
         * https links itself. Any other scheme goes to an installed app that can handle it, or
         * shows a toast, and returning true stops the WebView from loading it. A null request or
         * URL also returns true.
         */
        override fun shouldOverrideUrlLoading(
            view: WebView?,
            request: WebResourceRequest?
        ): Boolean {
            val context: Activity = this@WebViewActivity
            findViewById<ProgressBar>(ViewIds.progress_bar).show()
            request?.url?.let { url ->
                when {
                    URLUtil.isNetworkUrl(url.toString()) -> return false

                    packageChecker.canHandle(url.toString()) -> {
                        context.startActivity(Intent(Intent.ACTION_VIEW, url))
                    }

                    else -> {
                        Toast.makeText(context, "Error", Toast.LENGTH_SHORT).show()
                    }
                }
            }
            return true
        }
    }  inner class PaymentJsBridge {
        @JavascriptInterface
        fun processContent(htmlBody: String) {
            // Both the stored URL and the PAID text must match. The work moves to the main
            // dispatcher because the bridge is called off the main thread. A one-second delay
            // comes before the hand-off.
            if (currentPageUrl.orEmpty().startsWith(razorpayPaymentLinkPrefix) && htmlBody.contains("PAID")) {
                CoroutineScope(Dispatchers.Main).launch {
                    delay(1000)
                    launchProcessing(30)
                }
            }
        }
    }
}
