/*
 * Base activity for one-to-one chat screens that adds gift browsing, sending and peer gift
 * requests on top of RTM messaging. Subclasses supply the layout, the send-gift button and the
 * peer's name and id. setContentView uses layoutResId before that button is read. Gifts load
 * through GiftViewModel into a local list that feeds the bottom sheet and request lookups. A sent
 * gift is marked with the sender's name and sent to the peer as JSON, and incoming messages
 * without a sender name are treated as gift requests.
 */
package com.obvovex.video.livechat.activities

import android.os.Bundle
import android.view.View
import androidx.activity.viewModels
import app.gifts.adapter.GiftsAdapter
import app.gifts.preload.ImagePreloader
import app.gifts.sheet.GiftsBottomSheet
import lib.common.utils.hideLoading
import lib.common.utils.showLoading
import com.obvovex.common.models.StatusMessageModel
import com.obvovex.gifts.models.Gift
import com.obvovex.video.livechat.R
import com.obvovex.video.livechat.prefs.AppPreferences
import com.obvovex.video.livechat.util.PopupDialogs
import com.obvovex.video.livechat.util.ToastUtil
import com.obvovex.video.livechat.viewmodel.GiftViewModel
import com.google.gson.Gson
import io.agora.rtm.RtmMessage

abstract class GiftChatActivity : RtmBaseActivity(), GiftsAdapter.OnGiftClickListener {

    /**
     * Stays null until the view model delivers a non-empty list. Before that the sheet opens with
     * null gifts and no incoming request is matched.
     */
    private var gifts: List<Gift>? = null
    private var giftsDialog: GiftsBottomSheet? = null
    private val gson: Gson by lazy { Gson() }
    private val giftViewModel by viewModels<GiftViewModel>()

    abstract val layoutResId: Int
    abstract val sendGiftButton: View
    abstract val peerName: String
    abstract val peerId: String

    /**
     * Posted to the main thread so it can run from callbacks off the UI thread.
     */
    private fun postLowBalanceDialog() {
        runOnUiThread {
            showLowBalanceDialog(this)
        }
    }

    private fun observeGifts() {
        // The button shows a loading state until a non-empty list arrives; an empty or null list
        // leaves it loading.
        showLoading(sendGiftButton)
        giftViewModel.getGifts().observe(this) { giftsList: List<Gift>? ->
            if (!giftsList.isNullOrEmpty()) {
                hideLoading(sendGiftButton)
                gifts = giftsList
                // Images are preloaded with the application context so the work does not hold on
                // to this activity.
                ImagePreloader.preloadImages(applicationContext, gifts)
            }
        }
    }

    private fun showGiftsDialog() {
        // The coin balance string is read each time the sheet opens, so it shows the balance at
        // that moment.
        val coins = AppPreferences.getInstance().availableCoinsString
        giftsDialog = GiftsBottomSheet.newInstance(coins, gifts, this).also {
            it.show(
                supportFragmentManager,
                "Gifts Dialog"
            )
        }
    }

    /**
     * A gift without an id is silently skipped. Each call observes a fresh status result, and a
     * null response is ignored.
     */
    private fun sendGift(gift: Gift) {
        gift.id?.let {
            giftViewModel.getSendGiftStatus(it, peerId).observe(this) { response ->
                response?.let { onSendGiftResponse(gift, this, it) }
            }
        }
    }

    override fun onGiftSelected(gift: Gift) {
        val coinBalance = AppPreferences.getInstance().coinBalance
        // A gift with no coin value costs Int.MAX_VALUE here, so any smaller balance gets the
        // recharge dialog. For example, a balance of 50 and a gift of 80 also gets it, while 80
        // against 80 sends the gift.
        val giftCost = gift.coins?.toInt() ?: Int.MAX_VALUE
        if (coinBalance < giftCost) {
            postLowBalanceDialog()
        } else {
            dismissGiftsDialog()
            sendGift(gift)
        }
    }

    /**
     * Exceptions are swallowed, for example when dismiss runs after the fragment state is saved.
     */
    protected fun dismissGiftsDialog() {
        try {
            giftsDialog?.dismiss()
        } catch (e: Exception) {
            // ignored
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(layoutResId)
        observeGifts()
        sendGiftButton.setOnClickListener {
            onGiftButtonClicked(this, it)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Closes the sheet so it does not outlive the activity.
        dismissGiftsDialog()
    }

    override fun onMessageReceived(message: RtmMessage?, uid: String?) {
        super.onMessageReceived(message, uid)
        // Only messages from the current peer are considered; messages from other users or without
        // a uid are dropped.
        if (uid == null || uid != peerId) return
        try {
            // Try to parse incoming messages as gift requests
            val request = gson.fromJson(message?.text, Gift::class.java) ?: return
            // Empty text parses to null. A gift that names its sender is one the peer has sent,
            // not a request.
            if (request.senderName != null) return
            // The requested id picks the gift from the local list, whose cost is shown and charged.
            val gift = gifts?.find { it.id == request.id } ?: return
            // RTM callbacks are not on the UI thread, so the dialog is posted there.
            runOnUiThread {
                showGiftRequest(this, gift)
            }
        } catch (e: Exception) {
            // ignored
        }
    }

    /**
     * The helpers take the activity explicitly but can still reach its private members because
     * they are declared inside the class.
     */
    companion object {
        private fun showLowBalanceDialog(activity: GiftChatActivity) =
            PopupDialogs.showCoinRechargeDialog(
                context = activity,
                title = null,
                message = null,
                cancelable = false
            )

        private fun onGiftButtonClicked(activity: GiftChatActivity, view: View) {
            activity.showGiftsDialog()
        }

        /**
         * Accepting the request sends the gift directly, without the balance check in
         * onGiftSelected. A status of 2 from the server still brings up the recharge dialog.
         */
        private fun showGiftRequest(activity: GiftChatActivity, gift: Gift) {
            PopupDialogs.showAlertImageDialog(
                activity,
                String.format(activity.getString(R.string.requesting_gift), activity.peerName),
                String.format(activity.getString(R.string.gift_cost), gift.coins),
                gift.img,
                activity.getString(R.string.send_gift),
                activity.getString(R.string.not_now),
                false
            ) { confirmed ->
                if (confirmed) {
                    activity.sendGift(gift)
                }
            }
        }

        private fun onSendGiftResponse(
            gift: Gift,
            activity: GiftChatActivity,
            response: StatusMessageModel
        ) {
            // 0 is success, 2 is insufficient balance, and anything else shows the server's
            // message when one is present.
            when (response.status) {
                0 -> {
                    // Setting senderName before sending makes the peer's onMessageReceived treat
                    // this message as a received gift, not a request.
                    gift.senderName = AppPreferences.getInstance().userName
                    activity.sendPeerMessage(activity.peerId, activity.gson.toJson(gift))
                    PopupDialogs.showAlertDialog(
                        activity,
                        title = activity.getString(R.string.gift_sent),
                        message = String.format(
                            activity.getString(R.string.gift_sent_acknowledgement),
                            gift.name,
                            activity.peerName,
                            gift.coins
                        ),
                        noText = activity.getString(R.string.ok),
                        yesText = null,
                        cancelable = false
                    ) {
                        // ignored
                    }
                }
                2 -> activity.postLowBalanceDialog()
                else -> response.message?.let { ToastUtil.showToast(it) }
            }
        }
    }
}
