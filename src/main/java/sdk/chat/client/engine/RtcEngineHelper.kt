/*
 * Wraps the RTM client and the RTC engine and fans every SDK callback out to the listeners in
 * listenerRegistry. The calls have an order: start creates the RTM client and hooks its call
 * manager, initialize checks that start ran and creates the RTC engine, and updateToken logs RTM
 * in. Until the client or engine exists, each public operation returns without doing anything. The
 * outgoing invitation is kept in localInvitation and cleared on every final outcome, while the
 * incoming one lives in invitationHolder. release ends a session but keeps the client and engine
 * for the next login.
 */
package sdk.chat.client.engine

import android.content.Context
import android.view.View
import base.sdk.call.manager.CallInvitationHolder
import base.sdk.call.manager.CallListenerRegistry
import com.obvovex.video.livechat.R
import com.obvovex.video.livechat.prefs.AppPreferences
import io.agora.rtc.IRtcEngineEventHandler
import io.agora.rtc.RtcEngine
import io.agora.rtc.video.VideoCanvas
import io.agora.rtc.video.VideoEncoderConfiguration
import io.agora.rtm.ErrorInfo
import io.agora.rtm.LocalInvitation
import io.agora.rtm.RemoteInvitation
import io.agora.rtm.ResultCallback
import io.agora.rtm.RtmCallEventListener
import io.agora.rtm.RtmClient
import io.agora.rtm.RtmClientListener
import io.agora.rtm.RtmMessage
import io.agora.rtm.SendMessageOptions
import lib.base.common.events.RtmRegisteredEvent
import org.greenrobot.eventbus.EventBus

/**
 * The app's chat client: one per process, made by ObvoVexApplication, started before it is
 * initialised.
 *
 * It is the call engine: RTM (login, peer messages, call invitations) and RTC (channels, video).
 * Every RTM/RTC callback is handed to the CallEventListeners in [listenerRegistry].
 */
class RtcEngineHelper(private val context: Context) {
    /**
     * Set by start and checked by initialize; release does not reset it.
     */
    var isStarted = false
        private set
    /**
     * True once the RTC engine exists; release leaves it set.
     */
    var isInitialized = false
        private set

    /**
     * Every callback below goes through its dispatch, so whatever is registered here decides who
     * hears the engine.
     */
    val listenerRegistry = CallListenerRegistry()
    /**
     * Filled outside this class; here it is only cleared, on a matching cancel and on release.
     */
    val invitationHolder = CallInvitationHolder()
    var rtmClient: RtmClient? = null
        private set
    var rtcEngine: RtcEngine? = null
        private set
    /** The user id RTM is logged in with, null before login. */
    var loggedInUserId: String? = null
        private set
    /** The invitation this side is ringing with, until it is answered, cancelled or fails. */
    private var localInvitation: LocalInvitation? = null
    /**
     * Source of sendMessage's local ids: the first is 1 and each send adds one for the life of the
     * object. Only the failure report uses the id.
     */
    private var messageCount = 0

    private val rtmListener = object : RtmClientListener {
        override fun onConnectionStateChanged(state: Int, reason: Int) =
            listenerRegistry.dispatch { it.onConnectionStateChanged(state, reason) }

        override fun onMessageReceived(message: RtmMessage?, peerId: String?) =
            listenerRegistry.dispatch { it.onMessageReceived(message, peerId) }

        // The SDK's expiry callback has no argument, so the stored token is read from
        // AppPreferences and passed on.
        override fun onTokenExpired() =
            listenerRegistry.dispatch { it.onTokenExpired(AppPreferences.getToken()) }
    }

    private val callListener = object : RtmCallEventListener {
        // The SDK's "received by peer" is passed on as onLocalInvitationSent.
        override fun onLocalInvitationReceivedByPeer(invitation: LocalInvitation) =
            listenerRegistry.dispatch { it.onLocalInvitationSent(invitation) }

        override fun onLocalInvitationAccepted(invitation: LocalInvitation, response: String?) {
            // Each final outcome clears localInvitation before dispatching. A listener that calls
            // refuseRemoteInvitation(null) from the callback therefore finds nothing left to
            // cancel.
            localInvitation = null
            listenerRegistry.dispatch { it.onLocalInvitationAccepted(invitation, response) }
        }

        override fun onLocalInvitationRefused(invitation: LocalInvitation, response: String?) {
            localInvitation = null
            listenerRegistry.dispatch { it.onLocalInvitationRefused(invitation, response) }
        }

        override fun onLocalInvitationCanceled(invitation: LocalInvitation) {
            localInvitation = null
            listenerRegistry.dispatch { it.onLocalInvitationCanceled(invitation) }
        }

        override fun onLocalInvitationFailure(invitation: LocalInvitation, errorCode: Int) {
            localInvitation = null
            listenerRegistry.dispatch { it.onLocalInvitationFailed(invitation) }
        }

        // Goes through handleRemoteInvitationReceived, whose default forwards to
        // onRemoteInvitationReceived.
        override fun onRemoteInvitationReceived(invitation: RemoteInvitation) =
            listenerRegistry.dispatch { it.handleRemoteInvitationReceived(invitation) }

        // Left empty: on the receiving side, accepted and refused follow from this device's own
        // accept or refuse call.
        override fun onRemoteInvitationAccepted(invitation: RemoteInvitation) {}

        override fun onRemoteInvitationRefused(invitation: RemoteInvitation) {}

        // The === test clears the holder only while it still holds this very invitation, so a
        // newer incoming call stored meanwhile is kept.
        override fun onRemoteInvitationCanceled(invitation: RemoteInvitation) {
            // The call screen detaches the service that clears the holder: the engine clears it too.
            if (invitationHolder.remoteInvitation === invitation) invitationHolder.remoteInvitation = null
            listenerRegistry.dispatch { it.onRemoteInvitationCanceled(invitation) }
        }

        override fun onRemoteInvitationFailure(invitation: RemoteInvitation, errorCode: Int) =
            listenerRegistry.dispatch { it.onRemoteInvitationFailed(invitation) }
    }

    private val rtcHandler = object : IRtcEngineEventHandler() {
        override fun onJoinChannelSuccess(channel: String?, uid: Int, elapsed: Int) =
            listenerRegistry.dispatch { it.onChannelJoined(channel, uid, elapsed) }

        override fun onUserJoined(uid: Int, elapsed: Int) =
            listenerRegistry.dispatch { it.onUserJoined(uid, elapsed) }

        override fun onUserOffline(uid: Int, reason: Int) =
            listenerRegistry.dispatch { it.onUserOffline(uid, reason) }

        override fun onFirstRemoteVideoDecoded(uid: Int, width: Int, height: Int, elapsed: Int) =
            listenerRegistry.dispatch { it.onFirstRemoteVideoDecoded(uid, width, height, elapsed) }

        override fun onRemoteVideoStateChanged(uid: Int, state: Int, reason: Int, elapsed: Int) =
            listenerRegistry.dispatch { it.onRemoteVideoStateChanged(uid, state, reason, elapsed) }

        // The mute callback has no listener method of its own, so it travels as event 6 with the
        // uid and the muted flag as varargs.
        override fun onUserMuteVideo(uid: Int, muted: Boolean) =
            listenerRegistry.dispatch { it.onMessage(EVENT_REMOTE_VIDEO_MUTED, uid, muted) }

        override fun onLastmileProbeResult(result: LastmileProbeResult?) =
            listenerRegistry.dispatch { it.onLastmileProbeResult(result) }

        override fun onError(err: Int) = listenerRegistry.dispatch { it.onErrorCode(err) }
    }

    fun start() {
        rtmClient = RtmClient.createInstance(context, context.getString(R.string.agora_app_id), rtmListener)
        // The call listener is hooked right after the client is created, before isStarted is set.
        rtmClient?.rtmCallManager?.setEventListener(callListener)
        isStarted = true
    }

    fun initialize() {
        // Throws IllegalStateException with this message when start has not run.
        check(isStarted) { "start() comes before initialize()" }
        rtcEngine = RtcEngine.create(context, context.getString(R.string.agora_app_id), rtcHandler)
        isInitialized = true
    }

    /**
     * Logs in to RTM as the stored user with [token]; the outcome is posted as RtmRegisteredEvent.
     */
    fun updateToken(token: String?) {
        // The user id is read when the call is made. loggedInUserId is set only once the SDK
        // reports success.
        val userId = AppPreferences.getUserId()
        rtmClient?.login(token, userId, object : ResultCallback<Void?> {
            override fun onSuccess(result: Void?) {
                loggedInUserId = userId
                EventBus.getDefault().post(RtmRegisteredEvent(true))
            }

            override fun onFailure(errorInfo: ErrorInfo?) {
                // A failure goes to the listeners with the attempted id and to EventBus as
                // RtmRegisteredEvent(false); loggedInUserId keeps its earlier value.
                listenerRegistry.dispatch { it.onLoginFailed(userId, errorInfo) }
                EventBus.getDefault().post(RtmRegisteredEvent(false))
            }
        })
    }

    fun sendMessage(peerId: String?, text: String?) {
        // Without a client the message is dropped and no id is used up.
        val client = rtmClient ?: return
        val messageId = ++messageCount
        client.sendMessageToPeer(peerId, client.createMessage(text), SendMessageOptions(), object : ResultCallback<Void?> {
            override fun onSuccess(result: Void?) {}

            override fun onFailure(errorInfo: ErrorInfo?) =
                listenerRegistry.dispatch { it.onPeerMessageStatus(peerId, messageId, errorInfo?.errorCode ?: -1) }
        })
    }

    /** Invites [peer] to a call in [channel]; [meta] (JSON) travels as the invitation's content. */
    fun sendSignal(peer: String, channel: String, meta: String) {
        // Does nothing before start. The invitation carries meta and the channel id so the callee
        // can join the same RTC channel.
        val callManager = rtmClient?.rtmCallManager ?: return
        val invitation = callManager.createLocalInvitation(peer)
        invitation.content = meta
        invitation.channelId = channel
        // Kept before sending, so a refuseRemoteInvitation(null) during ringing can cancel it.
        localInvitation = invitation
        // Listeners hear onLocalInvitationCreated before the send, and onLocalInvitationSent only
        // once the peer has received it.
        listenerRegistry.dispatch { it.onLocalInvitationCreated(invitation) }
        callManager.sendLocalInvitation(invitation, null)
    }

    fun acceptRemoteInvitation(invitation: RemoteInvitation?) {
        rtmClient?.rtmCallManager?.acceptRemoteInvitation(invitation, null)
    }

    /**
     * Refuses [invitation] with the response set on it. Null means this side has no invitation to
     * answer: the call it is still ringing with, if any, is cancelled instead.
     */
    fun refuseRemoteInvitation(invitation: RemoteInvitation?) {
        val callManager = rtmClient?.rtmCallManager ?: return
        if (invitation != null) {
            callManager.refuseRemoteInvitation(invitation, null)
        } else {
            // With no stored outgoing invitation this does nothing.
            localInvitation?.let { callManager.cancelLocalInvitation(it, null) }
        }
    }

    /** Encoder size, with the channel profile and client role (-1: none) of the coming call. */
    fun configVideoEncoder(
        dimensions: VideoEncoderConfiguration.VideoDimensions,
        frameRate: VideoEncoderConfiguration.FRAME_RATE?,
        orientationMode: VideoEncoderConfiguration.ORIENTATION_MODE?,
        channelProfile: Int,
        clientRole: Int
    ) {
        // Does nothing before initialize. A null frame rate falls back to 15 fps and a null
        // orientation to adaptive; the bitrate is always the SDK's standard value.
        val engine = rtcEngine ?: return
        engine.setVideoEncoderConfiguration(
            VideoEncoderConfiguration(
                dimensions,
                frameRate ?: VideoEncoderConfiguration.FRAME_RATE.FRAME_RATE_FPS_15,
                VideoEncoderConfiguration.STANDARD_BITRATE,
                orientationMode ?: VideoEncoderConfiguration.ORIENTATION_MODE.ORIENTATION_MODE_ADAPTIVE
            )
        )
        setProfile(engine, channelProfile, clientRole)
    }

    fun joinChannel(token: String?, channel: String?, uid: Int, channelProfile: Int, clientRole: Int) {
        val engine = rtcEngine ?: return
        // A null channel skips the join. The profile and role are set before enableVideo and
        // joinChannel because the SDK applies them at the join.
        channel ?: return
        setProfile(engine, channelProfile, clientRole)
        engine.enableVideo()
        // The empty string is the join's optional info; uid 0 lets the SDK assign one.
        engine.joinChannel(token, channel, "", uid)
    }

    fun leaveChannel(channel: String?) {
        rtcEngine?.leaveChannel()
    }

    /** Draws this side's camera in [view]; [start] starts the preview at once. */
    fun setupLocalVideo(start: Boolean, view: View, uid: Int, channelProfile: Int, clientRole: Int) {
        val engine = rtcEngine ?: return
        setProfile(engine, channelProfile, clientRole)
        engine.enableVideo()
        // RENDER_MODE_HIDDEN fills the view and crops the camera frame to the view's aspect ratio.
        engine.setupLocalVideo(VideoCanvas(view, VideoCanvas.RENDER_MODE_HIDDEN, uid))
        if (start) {
            engine.startPreview()
        }
    }

    private fun setProfile(engine: RtcEngine, channelProfile: Int, clientRole: Int) {
        engine.setChannelProfile(channelProfile)
        // A negative role means none: a clientRole of -1 sets only the channel profile and keeps
        // the current role.
        if (clientRole >= 0) {
            engine.setClientRole(clientRole)
        }
    }

    /** Logout: leaves any channel, drops the invitations and logs out of RTM. */
    fun release() {
        // The steps run in order: leave the RTC channel, forget both invitations without answering
        // them, then log out of RTM. The client and engine stay created, so a later updateToken
        // can log in again without another start.
        rtcEngine?.leaveChannel()
        localInvitation = null
        invitationHolder.remoteInvitation = null
        rtmClient?.logout(null)
        loggedInUserId = null
    }

    companion object {
        /** onMessage/onEvent number of a remote user's video being muted or unmuted (uid, muted). */
        const val EVENT_REMOTE_VIDEO_MUTED = 6
    }
}
