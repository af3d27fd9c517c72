/*
 * Runs a one-to-one video call screen for both outgoing and incoming calls. It uses the RTC engine
 * helper for channels and invitations, and the engine itself for rendering, muting and audio
 * routing. onCreate or onNewIntent reads the peer id, channel name, direction and parsed call
 * metadata from the intent. init then shows the outgoing or incoming panel: outgoing calls preview
 * and join at once, while incoming calls wait for accept or refuse. When remote video becomes
 * available, setupRemoteView places both renderers and starts the timer. Every exit goes through
 * finishCall, which clears view-model callbacks, leaves the channel and closes the activity.
 */
package com.obvovex.video.livechat.activities

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.SurfaceView
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.activity.viewModels
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import com.obvovex.video.livechat.R
import com.obvovex.video.livechat.R.id as ViewIds
import com.obvovex.video.livechat.model.Call.CallMetaModel
import com.obvovex.video.livechat.prefs.AppPreferences
import com.obvovex.video.livechat.util.AppUtils
import com.obvovex.video.livechat.util.CallUtils
import com.obvovex.video.livechat.util.ToastUtil
import com.obvovex.video.livechat.viewmodel.CallTimerViewModel
import com.skyfishjy.library.RippleBackground
import base.sdk.call.manager.CallManagerProvider
import lib.call.common.event.CallListenerEvent
import lib.common.utils.hide
import lib.common.utils.loadAvatar
import lib.common.utils.loadFullImage
import lib.common.utils.loadMyAvatar
import lib.common.utils.setVisible
import lib.common.utils.show
import de.hdodenhof.circleimageview.CircleImageView
import io.agora.rtc.RtcEngine
import io.agora.rtc.video.VideoCanvas
import io.agora.rtc.video.VideoEncoderConfiguration
import io.agora.rtm.LocalInvitation
import io.agora.rtm.RemoteInvitation
import org.greenrobot.eventbus.EventBus
import sdk.chat.client.engine.RtcEngineHelper

class CallActivity : GiftChatActivity() {
    /**
     * active is a static flag shared by all instances; onCreate sets it and onDestroy clears it,
     * and isActive only reads it.
     */
    companion object {
        private var active = false
        val isActive: Boolean
            get() {
                return active
            }
    }

    private val viewModel by viewModels<CallTimerViewModel>()
    /**
     * These lateinit fields are filled by readIntentExtras before init runs, and reading them
     * earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var peerUserId: String
    private lateinit var channelName: String
    private lateinit var callMeta: CallMetaModel
    private var isOutgoing: Boolean = true

    /**
     * When AppUtils.canAcceptCall is false, nothing is joined and the stored blocked-call info
     * goes to onCallBlocked. Otherwise the preview goes into the in-call slot, the channel is
     * joined and the panels switch before the held remote invitation is accepted. If the holder is
     * null, null is passed on.
     */
    private fun acceptCall() {
        updateCallState(false)
        if (AppUtils.canAcceptCall()) {
            startLocalPreview(findViewById<FrameLayout>(ViewIds.call_local_video))
            joinChannel()
            bindCallerAvatars()
            val engine = CallManagerProvider.getRtcEngineHelper(application)
            engine?.acceptRemoteInvitation(CallManagerProvider.getCallInvitationHolder(application)?.remoteInvitation)
        } else {
            onCallBlocked(AppPreferences.getInstance().getBlockedCallInfo())
        }
    }

    /**
     * Shared by the cancel button, the ringing timeout in observeCallState and endCall; it refuses
     * with a null invitation, then tears down.
     */
    private fun cancelCall() {
        updateCallState(false)
        val engine = CallManagerProvider.getRtcEngineHelper(application)
        engine?.refuseRemoteInvitation(null)
        finishCall()
    }

    /**
     * Callbacks are cleared before leaving the channel and finishing.
     */
    private fun finishCall() {
        viewModel.clearCallbacks()
        val engine = CallManagerProvider.getRtcEngineHelper(application)
        engine?.leaveChannel(channelName)
        finish()
    }

    /**
     * Marks the end in the view model first, then runs the same refuse-and-finish path as
     * cancelCall.
     */
    private fun endCall() {
        viewModel.endCall()
        cancelCall()
    }

    /**
     * A missing PEER_USER_ID, CHANNEL_NAME or CALL_META_DATA extra throws RuntimeException, while
     * IS_OUTGOING defaults to true. onNewIntent calls this again to overwrite all four fields.
     */
    private fun readIntentExtras() {
        peerUserId = intent.getStringExtra("PEER_USER_ID")
            ?: throw RuntimeException("User Id Required")
        channelName = intent.getStringExtra("CHANNEL_NAME")
            ?: throw RuntimeException("Channel Name Required")
        isOutgoing = intent.getBooleanExtra("IS_OUTGOING", true)
        callMeta = CallUtils.parseCallMeta(
            intent.getStringExtra("CALL_META_DATA")
                ?: throw RuntimeException("Call Metadata Required")
        )
    }

    /**
     * Runs from init before any preview or join, so the encoder uses 640x360 from the first frame.
     */
    private fun initVideoEncoder() {
        CallManagerProvider.getRtcEngineHelper(application)?.configVideoEncoder(
            VideoEncoderConfiguration.VD_640x360,
            null,
            null,
            0,
            -1
        )
    }

    /**
     * Only the four in-call controls are wired here; the accept, refuse, cancel, end and call-view
     * handlers are public methods that take a View and are not bound in this code.
     */
    private fun bindControlClicks() {
        findViewById<AppCompatImageView>(ViewIds.iv_switch_camera).setOnClickListener(::onSwitchCameraClicked)
        findViewById<AppCompatImageView>(ViewIds.iv_mute_audio).setOnClickListener(::onLocalAudioMuteClicked)
        findViewById<AppCompatImageView>(ViewIds.iv_mute_video).setOnClickListener(::onLocalVideoMuteClicked)
        findViewById<AppCompatImageView>(ViewIds.iv_speaker).setOnClickListener(::onToggleSpeakerphone)
    }

    /**
     * Outgoing calls join in init; incoming calls join only in acceptCall.
     */
    private fun joinChannel() {
        CallManagerProvider.getRtcEngineHelper(application)?.joinChannel(
            null,
            channelName,
            0,
            0,
            -1
        )
    }

    /**
     * The remote renderer is found by position, as the first child of the remote container, not by
     * uid. Before setupRemoteView has added one, the container is empty and nothing changes.
     */
    private fun updateRemoteVideoMute(uid: Int, muted: Boolean) {
        val container = findViewById<FrameLayout>(ViewIds.call_remote_video)
        val remoteView = container.getChildAt(0)
        if (remoteView != null) {
            (remoteView as SurfaceView).setVisible(!muted)
        }
    }

    /**
     * Any user going offline ends the call; unlike endCall, this path sends no refusal.
     */
    private fun onRemoteLeft(uid: Int) {
        viewModel.endCall()
        finishCall()
    }

    /**
     * Writes a refuse message built from isNormalCall into the held invitation's response, refuses
     * that same invitation, then finishes. onClickRefuseCall passes true.
     */
    private fun respondToInvitation(isNormalCall: Boolean) {
        updateCallState(true)
        CallManagerProvider.getCallInvitationHolder(application)?.remoteInvitation?.setResponse(
            CallUtils.createCallRefuseMessage(this, isNormalCall)
        )
        val engine = CallManagerProvider.getRtcEngineHelper(application)
        engine?.refuseRemoteInvitation(CallManagerProvider.getCallInvitationHolder(application)?.remoteInvitation)
        finishCall()
    }

    /**
     * The parameter is cast to FrameLayout, so a container of any other type throws
     * ClassCastException. The surface is marked as a media overlay so it draws above the remote
     * video surface, and it is added to the layout before being bound as local video.
     */
    private fun startLocalPreview(container: View) {
        val targetContainer = container as FrameLayout
        val surfaceView = RtcEngine.CreateRendererView(baseContext)
        surfaceView.setZOrderMediaOverlay(true)
        targetContainer.addView(surfaceView)
        CallManagerProvider.getRtcEngineHelper(application)?.setupLocalVideo(
            true,
            surfaceView,
            0,
            0,
            -1
        )
    }

    private fun startOutgoingPreview() {
        // The outgoing panel shows this preview while ringing; setupRemoteView later moves the
        // same surface into the in-call slot.
        startLocalPreview(findViewById(ViewIds.outgoing_local_video))
    }

    /**
     * Runs on the UI thread each time remote video becomes available, and forces the speakerphone
     * on without changing the speaker button's state. For incoming calls, acceptCall has already
     * placed the local preview, so only the remote view is set up here.
     */
    private fun setupRemoteView(uid: Int) {
        updateCallState(false)

        CallManagerProvider.getRtcEngine(application)?.setEnableSpeakerphone(true)

        if (isOutgoing) {
            bindCallerAvatars()

            // Move the outgoing preview into the in-call local video slot
            val localVideoContainer = findViewById<FrameLayout>(ViewIds.outgoing_local_video)
            val surfaceView = localVideoContainer.getChildAt(0)
            if (surfaceView != null) {
                // A View can have only one parent, so it must be detached from the outgoing slot
                // before addView, which would otherwise throw IllegalStateException.
                localVideoContainer.removeAllViews()
                (surfaceView as SurfaceView).apply {
                    setZOrderMediaOverlay(true)
                    setZOrderOnTop(true)
                }
                findViewById<FrameLayout>(ViewIds.call_local_video).addView(surfaceView)

            } else
                startLocalPreview(findViewById<FrameLayout>(ViewIds.call_local_video))
        }

        // The remote renderer is bound to the uid reported by the state change, in hidden render
        // mode, which crops to fill the container.
        val surfaceView = RtcEngine.CreateRendererView(baseContext)
        findViewById<FrameLayout>(ViewIds.call_remote_video).addView(surfaceView)

        CallManagerProvider.getRtcEngine(application)?.setupRemoteVideo(
            VideoCanvas(
                surfaceView,
                VideoCanvas.RENDER_MODE_HIDDEN,
                uid
            )
        )

        observeTimer()
        // Any emission from startCall ends the call; the emitted value is ignored.
        viewModel.startCall().observe(this) {
            endCall()
        }
    }

    /**
     * Outgoing calls watch the ringing timeout, show the callee, start a preview and join
     * immediately. Incoming calls only animate and show the caller until the user accepts or
     * refuses.
     */
    private fun init() {
        viewModel.setVideoCallId(callMeta.videoCallId)
        updateCallState(false)
        bindControlClicks()
        initVideoEncoder()
        if (isOutgoing) {
            observeCallState()
            showOutgoingCall()
            startOutgoingPreview()
            joinChannel()
        } else {
            findViewById<RippleBackground>(ViewIds.ripple_background).startRippleAnimation()
            showIncomingCall()
        }
    }

    /**
     * Switches to the in-call panel. The local user is the caller on outgoing calls, so an
     * outgoing call shows callerImage as mine and calleeImage as the peer, and an incoming call
     * swaps them.
     */
    private fun bindCallerAvatars() {
        findViewById<RelativeLayout>(ViewIds.outgoing_call_view).hide()
        findViewById<RelativeLayout>(ViewIds.incoming_call_view).hide()
        findViewById<RelativeLayout>(ViewIds.rl_call_view).show()
        val myImage = if (isOutgoing) callMeta.callerImage else callMeta.calleeImage
        val peerImage = if (isOutgoing) callMeta.calleeImage else callMeta.callerImage

        findViewById<CircleImageView>(ViewIds.iv_my_image)
            .loadMyAvatar(myImage)
        findViewById<CircleImageView>(ViewIds.iv_peer_image)
            .loadAvatar(peerImage)
    }

    /**
     * Shows the caller's full image, avatar and name while the incoming call rings.
     */
    private fun showIncomingCall() {
        findViewById<RelativeLayout>(ViewIds.outgoing_call_view).hide()

        findViewById<RelativeLayout>(ViewIds.incoming_call_view).show()
        findViewById<RelativeLayout>(ViewIds.rl_call_view).hide()
        findViewById<ImageView>(ViewIds.iv_caller_full_img).loadFullImage(callMeta.callerImage)
        findViewById<CircleImageView>(ViewIds.iv_caller).loadAvatar(callMeta.callerImage)
        findViewById<TextView>(ViewIds.tv_caller_name).text = callMeta.callerName
    }

    /**
     * Shows the callee's full image, avatar and name while the outgoing call rings.
     */
    private fun showOutgoingCall() {
        findViewById<RelativeLayout>(ViewIds.outgoing_call_view).show()

        findViewById<RelativeLayout>(ViewIds.incoming_call_view).hide()
        findViewById<RelativeLayout>(ViewIds.rl_call_view).hide()

        findViewById<ImageView>(ViewIds.iv_callee_full_img).loadFullImage(callMeta.calleeImage)
        findViewById<CircleImageView>(ViewIds.iv_callee).loadAvatar(callMeta.calleeImage)
        findViewById<TextView>(ViewIds.tv_callee_name).text = callMeta.calleeName
    }

    /**
     * Registered only for outgoing calls; any emission cancels the call.
     */
    private fun observeCallState() {
        viewModel.startRinging().observe(this) {
            cancelCall()
        }
    }

    private fun observeTimer() {
        // Each emitted string replaces the timer text as it is.
        viewModel.startTimer().observe(this) {
            findViewById<TextView>(ViewIds.tv_timer).text = it
        }
    }

    /**
     * Called from onAttachedToWindow. On API 27 and later, the activity methods replace the
     * deprecated window flags; FLAG_DISMISS_KEYGUARD and FLAG_KEEP_SCREEN_ON are added on every
     * version.
     */
    private fun keepScreenOn() {
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON or WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setTurnScreenOn(true)
            setShowWhenLocked(true)
        } else {
            window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON)
        }
    }

    override val peerId: String get() = peerUserId

    /**
     * The peer is the callee on outgoing calls and the caller on incoming ones.
     */
    override val peerName: String get() = if (isOutgoing) {
        callMeta.calleeName
    } else {
        callMeta.callerName
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        keepScreenOn()
    }

    /**
     * A null invitation also ends the call: null.equals(channelName) is false for a non-null
     * channelName, so the negation is true.
     */
    override fun handleRemoteInvitationAccepted(invitation: RemoteInvitation?) {
        super.handleRemoteInvitationAccepted(invitation)
        // This call's own accept keeps it going; only a call accepted in another channel ends it.
        if (!invitation?.channelId.equals(channelName)) {
            finishCall()
        }
    }

    override fun onUserOffline(uid: Int, reason: Int) {
        super.onUserOffline(uid, reason)
        onRemoteLeft(uid)
    }

    /**
     * With a null invitation the condition is also true, so setResponse is skipped and
     * refuseRemoteInvitation receives null. Invitations for this call's own channel are left
     * untouched.
     */
    override fun handleRemoteInvitationReceived(invitation: RemoteInvitation?) {
        super.handleRemoteInvitationReceived(invitation)
        // Refuse invitations for any channel other than the current call
        if (!invitation?.channelId.equals(channelName)) {
            invitation?.setResponse(CallUtils.createCallRefuseMessage(this, false))
            CallManagerProvider.getRtcEngineHelper(application)?.refuseRemoteInvitation(invitation)
        }
    }

    override val sendGiftButton: View get() = findViewById<LinearLayout>(ViewIds.ll_gift)

    /**
     * The arguments are cast unchecked, so values of other types throw ClassCastException.
     * runOnUiThread runs the update at once on the UI thread and posts it otherwise.
     */
    override fun onEvent(event: Int, vararg args: Any?) {
        super.onEvent(event, *args)
        when (event) {
            // args: remote uid, muted flag
            RtcEngineHelper.EVENT_REMOTE_VIDEO_MUTED -> runOnUiThread {
                updateRemoteVideoMute(
                    args[0] as Int, args[1] as Boolean
                )
            }
        }
    }

    override val layoutResId: Int get() = R.layout.call_activity

    fun onClickAcceptCall(view: View) {
        acceptCall()
    }

    fun onClickCallCancelled(view: View) {
        cancelCall()
    }

    fun onClickCallEnd(view: View) {
        endCall()
    }

    /**
     * The tapped view's selected flag is a toggle: selected hides the controls, timer, gift button
     * and end button. For example, a first tap turns false into true, which hides them, and a
     * second tap shows them again.
     */
    fun onClickCallView(view: View) {
        view.isSelected = !view.isSelected

        val visible = !view.isSelected

        findViewById<ConstraintLayout>(ViewIds.cl_video_controls)
            .setVisible(visible)

        findViewById<TextView>(ViewIds.tv_timer)
            .setVisible(visible)

        findViewById<LinearLayout>(ViewIds.ll_gift)
            .setVisible(visible)

        findViewById<ImageView>(ViewIds.call_end)
            .setVisible(visible)
    }

    fun onClickRefuseCall(view: View) {
        respondToInvitation(true)
    }

    /**
     * The active flag and the listener event are set before the extras are read, so a missing
     * extra throws after active is already true.
     */
    @SuppressLint("SourceLockedOrientationActivity")
    override fun onCreate(savedInstance: Bundle?) {
        super.onCreate(savedInstance)
        active = true
        EventBus.getDefault().post(CallListenerEvent(false))
        readIntentExtras()
        init()
    }

    /**
     * Reverses onCreate by clearing active and posting the listener event with true.
     */
    override fun onDestroy() {
        super.onDestroy()
        active = false
        updateCallState(false)
        EventBus.getDefault().post(CallListenerEvent(true))
    }

    /**
     * Left empty so the back button cannot close an ongoing call; only the call buttons and call
     * events end it.
     */
    override fun onBackPressed() {
    }

    /**
     * The selected state means muted: a grey background and muteLocalAudioStream(true). Unselected
     * means yellow and unmuted.
     */
    fun onLocalAudioMuteClicked(view: View) {
        view.isSelected = !view.isSelected
        if (view.isSelected) {
            view.background = getDrawable(R.drawable.round_bg_grey)
        }else{
            view.background = getDrawable(R.drawable.round_bg_yellow)
        }
        CallManagerProvider.getRtcEngine(application)?.muteLocalAudioStream(view.isSelected)
    }

    /**
     * A canceled outgoing invitation ends the screen.
     */
    override fun onLocalInvitationCanceled(invitation: LocalInvitation?) {
        super.onLocalInvitationCanceled(invitation)
        finishCall()
    }

    /**
     * A toast appears only when the refuse message parses to a model; the activity finishes either
     * way.
     */
    override fun onLocalInvitationRefused(invitation: LocalInvitation?, refuseMessage: String?) {
        super.onLocalInvitationRefused(invitation, refuseMessage)
        val callRefuseModel = CallUtils.parseCallRefuseMessage(refuseMessage)
        if (callRefuseModel != null) {
            runOnUiThread { ToastUtil.showToast(callRefuseModel.message) }
        }
        updateCallState(true)
        finishCall()
    }

    /**
     * Besides muting the stream, this hides the first child of the local container, which must
     * already hold a SurfaceView; an empty container makes the cast throw.
     */
    fun onLocalVideoMuteClicked(view: View) {
        view.isSelected = !view.isSelected
        if (view.isSelected) {
            view.background = getDrawable(R.drawable.round_bg_grey)
        }else{
            view.background = getDrawable(R.drawable.round_bg_yellow)
        }
        CallManagerProvider.getRtcEngine(application)?.muteLocalVideoStream(view.isSelected)
        (findViewById<FrameLayout>(ViewIds.call_local_video).getChildAt(0) as SurfaceView).setVisible(!view.isSelected)
    }

    /**
     * The same instance re-reads every extra and reruns init, which re-registers the view-model
     * observers and, for outgoing calls, starts another preview and joins again.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        readIntentExtras()
        init()
    }

    /**
     * Only a cancel for this channel finishes; for a null invitation, null.equals(channelName) is
     * false, so it is ignored.
     */
    override fun onRemoteInvitationCanceled(invitation: RemoteInvitation?) {
        super.onRemoteInvitationCanceled(invitation)
        if (invitation?.channelId.equals(channelName)) {
            finishCall()
        }
    }

    /**
     * The background only mirrors the toggle; every tap switches the camera whatever the selected
     * state.
     */
    fun onSwitchCameraClicked(view: View) {
        view.isSelected = !view.isSelected
        if (view.isSelected) {
            view.background = getDrawable(R.drawable.round_bg_grey)
        }else{
            view.background = getDrawable(R.drawable.round_bg_yellow)
        }
        CallManagerProvider.getRtcEngine(application)?.switchCamera()
    }

    /**
     * Selected means the speaker is off, so setEnableSpeakerphone receives the inverse of
     * isSelected.
     */
    fun onToggleSpeakerphone(view: View) {
        view.isSelected = !view.isSelected
        if (view.isSelected) {
            view.background = getDrawable(R.drawable.round_bg_grey)
        }else{
            view.background = getDrawable(R.drawable.round_bg_yellow)
        }
        CallManagerProvider.getRtcEngine(application)?.setEnableSpeakerphone(!view.isSelected)
    }

    /**
     * All other states are ignored, and setupRemoteView runs again each time this state is
     * reported.
     */
    override fun onRemoteVideoStateChanged(uid: Int, state: Int, reason: Int, elapsed: Int) {
        super.onRemoteVideoStateChanged(uid, state, reason, elapsed)
        when (state) {
            // Remote video became available: attach its renderer
            1 -> runOnUiThread {
                setupRemoteView(uid)
            }
        }
    }

    private fun updateCallState(callActive: Boolean) {
    }
}
