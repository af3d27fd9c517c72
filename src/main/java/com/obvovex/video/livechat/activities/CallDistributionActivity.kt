/*
 * Shows one user's name, image and message taken from intent extras, and from there either opens
 * that user's profile, asks the server to start a video call, or just closes. onCreate builds a
 * Volley queue, reads the extras, fills the views and wires three buttons, so the queue exists
 * before any click reaches initiateCall. initiateCall sends a GET through CallRequest to the calls
 * URL with the user id appended. The JSON reply then leads to a toast, a PartnerNotAvailableEvent
 * on EventBus, or AppUtils.startVideoCall. Every exit goes through the overridden finish, which
 * adds a fade-out animation.
 */
package com.obvovex.video.livechat.activities

import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.cardview.widget.CardView
import lib.common.utils.isNullOrEmptyText
import lib.common.utils.loadImage
import com.android.volley.AuthFailureError
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.RetryPolicy
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.Volley
import com.obvovex.video.livechat.ApiConstants
import com.obvovex.video.livechat.R
import com.obvovex.video.livechat.R.id as ViewIds
import com.obvovex.video.livechat.prefs.AppPreferences
import com.obvovex.video.livechat.util.AppUtils
import com.google.firebase.crashlytics.FirebaseCrashlytics
import de.hdodenhof.circleimageview.CircleImageView
import org.json.JSONException
import org.json.JSONObject
import java.net.URLDecoder
import lib.base.common.events.PartnerNotAvailableEvent
import org.greenrobot.eventbus.EventBus

class CallDistributionActivity : BaseActivity() {
    private var callerName: String? = null
    private var callerImage: String? = null
    private var callMessage: String? = null
    /**
     * Read from the "USERID" extra; it is null when the extra is absent, and then startCall does
     * nothing.
     */
    var userId: String? = null
        private set
    /**
     * Created in onCreate; the safe call in initiateCall skips the request if it is still null.
     */
    private var requestQueue: RequestQueue? = null
    /**
     * Keeps the last raw reply from the call endpoint, assigned before parsing so it is set even
     * when parsing fails.
     */
    private var response: JSONObject? = null
    /**
     * Builds "url/userId". A blank id is reported to Crashlytics as a non-fatal exception and no
     * request is sent.
     */
    private fun initiateCall(url: String, userId: String) {
        val fullUrl = "$url/$userId"
        if (isNullOrEmptyText(userId)) {
            FirebaseCrashlytics.getInstance().recordException(Exception("call Initiate"))
            return
        }
        val request = CallRequest(
            fullUrl,
            { response ->
                this@CallDistributionActivity.response = response
                try {
                    val obj = JSONObject(response.toString())
                    // The integer status is turned into a string before comparing, so a reply with
                    // status 1 compares "1" to "1".
                    val status = obj.getInt("status").toString()
                    if (status.equals("1", ignoreCase = true)) {
                        Toast.makeText(this, obj.getString("message"), Toast.LENGTH_SHORT).show()
                    } else if (status.equals("2", ignoreCase = true)) {
                        EventBus.getDefault().post(PartnerNotAvailableEvent(response.toString()))
                        finish()
                    } else {
                        val receiverUid = obj.getString("receiverUid")
                        val videoCallId = obj.getString("video_call_id")
                        val name = obj.getString("name")
                        val image = obj.getString("img")
                        val channelId = obj.getString("channelId")
                        val token = obj.getString("myToken")
                        val otherToken = obj.getString("otherUserToken")
                        // The value is discarded, but the key must still be present for the call
                        // to start.
                        obj.getString("userStatus")
                        AppUtils.startVideoCall(
                            receiverUid,
                            videoCallId,
                            userId,
                            name,
                            image,
                            channelId,
                            token,
                            otherToken
                        )
                        finish()
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            },
            { error ->
                try {
                    // Throwable.toString appends ": message" when a message exists, so these exact
                    // matches only hit errors with no message. The contains check below also
                    // matches a NoConnectionError that has a message. Any other error shows
                    // nothing.
                    if (error != null && (error.toString() == "com.android.volley.TimeoutError"
                                || error.toString() == "com.android.volley.ServerError")
                    ) {
                        Toast.makeText(this, getString(R.string.server), Toast.LENGTH_LONG).show()
                    } else if (error.toString().contains("com.android.volley.NoConnectionError")) {
                        Toast.makeText(this, getString(R.string.internet), Toast.LENGTH_LONG).show()
                    }
                } catch (e: Exception) {
                    // Ignored
                }
            })
        // The timeout comes from ApiConstants. Volley's default policy allows a retry only while
        // the attempt count is at most the max, so -1 means the first failure is final.
        val policy: RetryPolicy = DefaultRetryPolicy(
            ApiConstants.timeoutMillis,
            -1,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )
        request.retryPolicy = policy
        // Tagging with the activity lets the queue cancel this activity's requests together
        // through cancelAll(this).
        request.tag = this
        requestQueue?.add(request)
    }

    /**
     * Closes the screen right after queueing the request. The reply callbacks can still run
     * afterwards, and they finish again or start the call.
     */
    private fun startCall(userId: String?) {
        if (userId == null) return
        val url = ApiConstants.videoCallsUrl
        initiateCall(url, userId)
        finish()
    }

    /**
     * Passing 0 as the enter animation leaves the next screen without a transition, while this one
     * fades out.
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(0, R.anim.fade_out)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_call_distribution)

        requestQueue = Volley.newRequestQueue(this)

        // The extras must be read before bindCallerInfo, which only fills views whose extra is
        // non-null.
        readIntentExtras()
        bindCallerInfo()
        setupCallButton()
        setupCancelButton()
        setupCloseButton()
    }

    private fun readIntentExtras() {
        callerName = intent.getStringExtra("NAME")
        callerImage = intent.getStringExtra("IMAGE")
        callMessage = intent.getStringExtra("MESSAGE")
        userId = intent.getStringExtra("USERID")
    }

    private fun bindCallerInfo() {
        callerName?.let { name ->
            val nameText = findViewById<TextView>(ViewIds.callerNameText)
            nameText.text = name
        }
        callerImage?.let { image ->
            val caller = URLDecoder.decode(image, "UTF-8")
            val imageView = findViewById<CircleImageView>(ViewIds.callerImageView)
            loadImage(imageView, caller)
        }
        callMessage?.let { message ->
            val messageText = findViewById<TextView>(ViewIds.callMessageText)
            messageText.text = message
        }
    }

    /**
     * Opens the profile screen with only the user id set, then closes this screen.
     */
    private fun setupCallButton() {
        val callButton = findViewById<CardView>(ViewIds.callButton)
        callButton.setOnClickListener {
            AppUtils.startProfile(this, null, null, null, null, null, userId)
            finish()
        }
    }

    /**
     * This button starts the server call request rather than just closing; the close button below
     * only finishes.
     */
    private fun setupCancelButton() {
        val cancelButton = findViewById<TextView>(ViewIds.cancelButton)
        cancelButton.setOnClickListener {
            startCall(userId)
        }
    }

    private fun setupCloseButton() {
        val closeButton = findViewById<ImageView>(ViewIds.closeButton)
        closeButton.setOnClickListener {
            finish()
        }
    }

    /**
     * Sends a GET with no body, so the parsed reply is the only data exchanged.
     */
    private class CallRequest(
        url: String,
        listener: Response.Listener<JSONObject>,
        errorListener: Response.ErrorListener
    ) :
        JsonObjectRequest(Request.Method.GET, url, null, listener, errorListener) {
        @Throws(AuthFailureError::class)
        override fun getHeaders(): Map<String, String> {
            val headers = HashMap<String, String>()
            headers["Content-Type"] = "application/json; charset=utf-8"
            // The stored user token is sent under the "userid" header name, and the app version is
            // sent as the fixed string "-1".
            headers["userid"] = AppPreferences.getInstance().userToken
            headers["appversion"] = "-1"
            return headers
        }
    }
}
