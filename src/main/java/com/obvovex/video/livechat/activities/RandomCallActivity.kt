/*
 * Runs a random video-chat screen that asks the server for a partner, polls until one is matched,
 * joins the shared channel and moves to the next partner on demand or on a timer. onCreate gets
 * audio and camera permission, then initiateCall starts a search whose call id feeds a ten-second
 * polling timer. A matched detail stores the channel and peer, joins the call and arms a
 * five-second auto-next that only the remote video's arrival cancels. Next, the remote user
 * leaving and the auto-next all go through endCall(true), which leaves the channel, resets the
 * views and searches again.
 */
package com.obvovex.video.livechat.activities

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.view.SurfaceView
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.activity.viewModels
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.LiveData
import com.obvovex.video.livechat.R
import com.obvovex.video.livechat.R.id as ViewIds
import com.obvovex.video.livechat.model.Call.InitiateRandomCallModel
import com.obvovex.video.livechat.model.Call.RandomCallDetailModel
import com.obvovex.video.livechat.util.AppUtils
import com.obvovex.video.livechat.util.PopupDialogs
import com.obvovex.video.livechat.util.ToastUtil
import com.obvovex.video.livechat.viewmodel.RandomCallViewModel
import io.agora.rtc.RtcEngine
import io.agora.rtc.video.VideoCanvas
import io.agora.rtc.video.VideoEncoderConfiguration
import org.greenrobot.eventbus.EventBus
import base.sdk.call.manager.CallManagerProvider
import app.common.ImageLoader
import lib.call.common.event.CallListenerEvent
import sdk.chat.client.engine.RtcEngineHelper

class RandomCallActivity : GiftChatActivity() {
    /**
     * Null until a match arrives, so reading peerId before then throws.
     */
    private var peerUserId: String? = null
    private var peerNameText: String? = null
    private var timeoutTimer: CountDownTimer? = null
    private lateinit var randomCallId: String
    /**
     * Assigned on the first polling tick and never cleared, so only that first returned LiveData
     * is ever observed.
     */
    private var detailLiveData: LiveData<RandomCallDetailModel?>? = null
    /**
     * Read from the GENDER extra; a retry from the no-partner dialog resets it to 0.
     */
    private var gender: Int = 0
    private val viewModel: RandomCallViewModel by viewModels()
    /**
     * Created on the main thread; it holds only the auto-next callback, so clearing all its
     * messages cancels that timer.
     */
    private val handler = Handler()

    /**
     * Set from the matched call detail; endCall leaves this channel even if it is still null.
     */
    private var channelId: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Paired with the CallListenerEvent(true) posted in onDestroy, bracketing this screen's
        // lifetime.
        EventBus.getDefault().post(CallListenerEvent(false))

        hideVideoControls()
        readGenderExtra()
        bindClickListeners()
        // A missing GENDER extra has already closed the screen: no search with -1.
        if (isFinishing) return

        // The || stops at the first check that returns false, so the camera check is skipped when
        // audio is missing; onRequestPermissionsResult then carries the chain on to initiateCall.
        if (!AppUtils.checkAndRequestPermission(this, Manifest.permission.RECORD_AUDIO, PERMISSION_REQ_ID_RECORD_AUDIO) ||
            !AppUtils.checkAndRequestPermission(this, Manifest.permission.CAMERA, PERMISSION_REQ_ID_CAMERA)
        ) {
            return
        }

        initiateCall()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Passing false leaves the channel without starting a new search as the screen closes.
        endCall(false)
        dismissGiftsDialog()
        timeoutTimer?.cancel()
        handler.removeCallbacksAndMessages(null)
        EventBus.getDefault().post(CallListenerEvent(true))
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            PERMISSION_REQ_ID_RECORD_AUDIO -> {
                // An empty result array counts as a denial and closes the screen.
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    AppUtils.checkAndRequestPermission(this, Manifest.permission.CAMERA, PERMISSION_REQ_ID_CAMERA)
                } else {
                    ToastUtil.showToast("No permission for ${Manifest.permission.RECORD_AUDIO}")
                    finish()
                }
            }
            PERMISSION_REQ_ID_CAMERA -> {
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    initiateCall()
                } else {
                    ToastUtil.showToast("No permission for ${Manifest.permission.CAMERA}")
                    finish()
                }
            }
        }
    }

    override fun onUserOffline(uid: Int, reason: Int) {
        // These engine callbacks touch views, so the work is posted with runOnUiThread.
        runOnUiThread { onUserLeft() }
    }

    override val sendGiftButton: View get() {
        return findViewById<LinearLayout>(ViewIds.ll_gift)
    }

    override fun onMessage(action: Int, vararg data: Any?) {
        super.onMessage(action, *data)
        // Action 6 carries a remote uid and whether to hide its video
        if (RtcEngineHelper.EVENT_REMOTE_VIDEO_MUTED == action) {
            runOnUiThread { handleMessageData(data) }
        }
    }

    override fun onRemoteUserJoined(uid: Int, width: Int, height: Int, elapsed: Int) {
        runOnUiThread { showRemoteVideo(uid) }
    }

    /**
     * Throws until handleCallDetail has stored a matched peer.
     */
    override val peerId: String get() = peerUserId ?: throw RuntimeException("peer user id cannot be blank")

    override val peerName: String get() = peerNameText ?: throw RuntimeException("User name cannot be blank")

    override val layoutResId: Int get() = R.layout.activity_random_chat

    private fun readGenderExtra() {
        gender = intent?.getIntExtra("GENDER", -1) ?: -1
        if (gender == -1) {
            finish()
        }
    }

    private fun startTimeoutPolling() {
        timeoutTimer?.cancel()
        // With 10 000 ms total and 1 000 ms ticks, this asks for call details about ten times
        // before onFinish offers a retry.
        timeoutTimer = object : CountDownTimer(WAIT_TIMEOUT_MILLIS, WAIT_INTERVAL_MILLIS) {
            override fun onTick(millisUntilFinished: Long) {
                if (detailLiveData == null) {
                    detailLiveData = viewModel.getRandomCallDetails(randomCallId)
                    detailLiveData?.observe(this@RandomCallActivity) { details ->
                        if (details != null && details.status == 0) {
                            handleCallDetail(details)
                        }
                    }
                } else {
                    // Later ticks only trigger another request; their return value is dropped and
                    // results reach the screen through the LiveData observed on the first tick.
                    viewModel.getRandomCallDetails(randomCallId)
                }
            }

            override fun onFinish() {
                showRetryDialog()
            }
        }.start()
    }

    private fun hideVideoControls() {
        setControlsVisible(false)
    }

    private fun initEngine() {
        val helper = CallManagerProvider.getRtcEngineHelper(application)
        // Sets 640×360 video before the channel is joined in startCallSession.
        helper?.configVideoEncoder(
            VideoEncoderConfiguration.VD_640x360,
            null,
            null,
            0,
            -1
        )
        val engine = CallManagerProvider.getRtcEngine(application)
        engine?.setEnableSpeakerphone(true)
    }

    private fun initiateCall() {
        viewModel.getInitiateCall(gender).observe(this) { model ->
            model?.let { handleInitiateResponse(it) }
        }
    }

    private fun handleInitiateResponse(model: InitiateRandomCallModel) {
        // Only status 0 starts polling and status 2 opens the coin recharge dialog; any other
        // status leaves the screen idle with no search running.
        when (model.status) {
            0 -> {
                randomCallId = model.callId
                    ?: throw RuntimeException("RandomCallId can't be blank")
                startTimeoutPolling()
            }
            2 -> {
                PopupDialogs.showCoinRechargeDialog(this, null, null, false)
            }
        }
    }

    /**
     * Called after initEngine and setupLocalVideo, so encoder settings and the local preview are
     * in place before joining.
     */
    private fun joinChannel() {
        CallManagerProvider.getRtcEngineHelper(application)
            ?.joinChannel(null, channelId, 0, 0, -1)
        val localLayout = findViewById<FrameLayout>(ViewIds.local_video_view_container)
        ImageLoader.hide(localLayout)
    }

    private fun endCall(search: Boolean) {
        // Removing the remote view lets showRemoteVideo draw the next partner, because it returns
        // early while the container has a child.
        CallManagerProvider.getRtcEngineHelper(application)?.leaveChannel(channelId)
        val remoteLayout = findViewById<FrameLayout>(ViewIds.remote_video_view_container)
        remoteLayout.removeAllViews()
        setControlsVisible(false)
        // Restores the local preview, so the user sees themselves while the next search runs.
        setupLocalVideo()
        dismissGiftsDialog()

        if (search) {
            initiateCall()
        }
    }

    private fun handleMessageData(data: Array<out Any?>) {
        // Expects the event's data to hold the uid first and the hidden flag second.
        val uid = data[0] as Int
        val muted = data[1] as Boolean
        setRemoteVisibility(uid, muted)
    }

    private fun endCallAndSearch() {
        endCall(true)
    }

    private fun setRemoteVisibility(uid: Int, hidden: Boolean) {
        val remoteLayout = findViewById<FrameLayout>(ViewIds.remote_video_view_container)
        // Only the first child is checked, and only when its tag matches the event's uid. For
        // example, with tag 42, the event (42, true) sets the view to GONE, while (7, true)
        // changes nothing.
        if (remoteLayout.childCount == 0) return

        val view = remoteLayout.getChildAt(0) as SurfaceView
        val tag = view.tag
        if (tag != null && (tag as Int) == uid) {
            view.visibility = if (hidden) View.GONE else View.VISIBLE
        }
    }

    private fun onUserLeft() {
        endCallAndSearch()
    }

    private fun showFriendRequestDialog() {
        PopupDialogs.showAlertDialog(
            this,
            getString(R.string.voila),
            getString(R.string.friend_request_sent),
            getString(R.string.ok),
            null,
            false,
            { }
        )
    }

    private fun bindClickListeners() {
        findViewById<LinearLayout>(ViewIds.ll_next)
            .setOnClickListener { onNextClick(it) }
        findViewById<LinearLayout>(ViewIds.ll_add_friend)
            .setOnClickListener { onFriendRequestClick(it) }
    }

    private fun onNextClick(view: View) {
        endCall(true)
    }

    private fun onFriendRequestClick(view: View) {
        showFriendRequestDialog()
    }

    private fun setupLocalVideo() {
        val localLayout = findViewById<FrameLayout>(ViewIds.local_video_view_container)
        val surfaceView = RtcEngine.CreateRendererView(baseContext)
        surfaceView.setZOrderMediaOverlay(true)
        localLayout.removeAllViews()
        localLayout.addView(surfaceView)

        CallManagerProvider.getRtcEngineHelper(application)?.setupLocalVideo(
            true,
            surfaceView,
            0,
            0,
            -1
        )
        ImageLoader.show(localLayout)
    }

    private fun showRemoteVideo(uid: Int) {
        // Cancels the pending auto-next, so a partner whose video arrives within five seconds is
        // kept.
        handler.removeCallbacksAndMessages(null)

        val remoteLayout = findViewById<FrameLayout>(ViewIds.remote_video_view_container)
        // Only one remote user is rendered; later joins are ignored until endCall clears the
        // container.
        if (remoteLayout.childCount >= 1) {
            return
        }

        val surfaceView = RtcEngine.CreateRendererView(baseContext)
        remoteLayout.addView(surfaceView)

        CallManagerProvider.getRtcEngine(application)
            ?.setupRemoteVideo(VideoCanvas(surfaceView, 2, uid))

        // The tag lets setRemoteVisibility match mute events to this view.
        surfaceView.tag = uid
        setControlsVisible(true)
    }

    private fun setControlsVisible(visible: Boolean) {
        val overlay = findViewById<ConstraintLayout>(ViewIds.cl_video_controls)
        ImageLoader.setVisible(overlay, visible)
    }

    private fun handleCallDetail(model: RandomCallDetailModel) {
        // Stops polling so onFinish cannot show the retry dialog after a match.
        timeoutTimer?.cancel()
        channelId = model.channelId
        peerNameText = model.name
        peerUserId = model.userId

        startCallSession()
        scheduleAutoNext()
    }

    private fun startCallSession() {
        initEngine()
        setupLocalVideo()
        joinChannel()
    }

    // Moves on to the next partner unless the remote video shows up first
    private fun scheduleAutoNext() {
        handler.postDelayed({ onAutoNextTimeout() }, AUTO_NEXT_DELAY_MILLIS)
    }

    private fun onAutoNextTimeout() {
        endCall(true)
    }

    private fun showRetryDialog() {
        PopupDialogs.showNoPartnerDialog(
            this,
            true,
            null,
            getString(R.string.try_again_any),
            { retry: Boolean ->
                if (retry) {
                    // A retry searches with gender 0 rather than the value from the intent.
                    gender = 0
                    initiateCall()
                } else {
                    finish()
                }
            }
        )
    }

    companion object {
        /**
         * The two request codes let onRequestPermissionsResult tell the audio result from the
         * camera result.
         */
        private const val PERMISSION_REQ_ID_RECORD_AUDIO = 22
        private const val PERMISSION_REQ_ID_CAMERA = 23
        private const val WAIT_TIMEOUT_MILLIS = 10_000L
        private const val WAIT_INTERVAL_MILLIS = 1_000L
        /**
         * Delay after joining before the next partner is searched for, unless the remote video
         * arrives first.
         */
        private const val AUTO_NEXT_DELAY_MILLIS = 5_000L
    }
}
