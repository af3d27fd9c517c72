/*
 * Gives activities an empty implementation of every CallEventListener callback, so subclasses
 * override only the call, invitation and messaging events they need. The activity adds itself to
 * the listener registry from CallManagerProvider in onCreate and removes itself in onDestroy.
 * Callbacks reach it only between those two points. Peer messages go out through the engine helper
 * from the same provider.
 */
package com.obvovex.video.livechat.activities

import android.os.Bundle
import io.agora.rtc.IRtcEngineEventHandler
import io.agora.rtm.ErrorInfo
import io.agora.rtm.LocalInvitation
import io.agora.rtm.RemoteInvitation
import io.agora.rtm.RtmMessage
import lib.common.calling.core.CallEventListener
import base.sdk.call.manager.CallManagerProvider

open class RtmBaseActivity : BaseActivity(), CallEventListener {

    /**
     * Each empty body from here on is a default that a subclass may override.
     */
    override fun onPeerOnlineStatus(peerId: String?, isOnline: Boolean) {}


    override fun onPeerMessageStatus(peerId: String?, messageId: Int, error: Int) {}


    override fun onTokenExpired(rtmToken: String?) {}


    override fun onEvent(eventType: Int, vararg data: Any?) {}

    override fun onLoginFailed(userId: String?, errorInfo: ErrorInfo?) {}

    override fun onNetworkStats(lastMileDelay: Int, downLoss: Int, upLoss: Int, rtt: Int) {}

    override fun onRemoteVideoStateChanged(uid: Int, state: Int, reason: Int, elapsed: Int) {}

    override fun onRemoteInvitationReceived(remoteInvitation: RemoteInvitation?) {}

    override fun onRemoteInvitationFailed(remoteInvitation: RemoteInvitation?) {}

    override fun onRemoteInvitationCanceled(remoteInvitation: RemoteInvitation?) {}

    override fun onMessageReceived(message: RtmMessage?, peerId: String?) {}


    override fun onLocalInvitationSent(localInvitation: LocalInvitation?) {}

    override fun onLocalInvitationFailed(localInvitation: LocalInvitation?) {}

    override fun onLocalInvitationAccepted(localInvitation: LocalInvitation?, response: String?) {}

    override fun onLocalInvitationRefused(localInvitation: LocalInvitation?, response: String?) {}


    override fun onLocalInvitationCanceled(localInvitation: LocalInvitation?) {}
    override fun onConnectionStateChanged(networkStatus: Int, reason: Int) {

    }

    override fun onLastmileProbeResult(result: IRtcEngineEventHandler.LastmileProbeResult?) {}

    /**
     * When the registry lookup returns null, nothing is registered and no callbacks arrive.
     */
    protected fun registerListener() {
        CallManagerProvider.getCallListenerRegistry(application)?.addListener(this)
    }

    /**
     * Open so subclasses can change delivery; when no helper is available, the message is dropped
     * without an error.
     */
    open fun sendPeerMessage(peerId: String?, message: String?) {
        val rtmEngineHelper = CallManagerProvider.getRtcEngineHelper(application)
        rtmEngineHelper?.sendMessage(peerId, message)
    }

    protected fun unregisterListener() {
        CallManagerProvider.getCallListenerRegistry(application)?.removeListener(this)
    }

    override fun onErrorCode(code: Int) {

    }

    /**
     * Registration follows super.onCreate, so the listener is added once the base activity is set
     * up.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        registerListener()
    }

    /**
     * Pairs with the registration in onCreate, so each instance adds and removes itself once.
     */
    override fun onDestroy() {
        super.onDestroy()
        unregisterListener()
    }
}
