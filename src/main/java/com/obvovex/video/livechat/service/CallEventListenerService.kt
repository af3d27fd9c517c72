/*
 * Bridges call-signalling callbacks into app behaviour for as long as this service lives. onCreate
 * registers it with the call listener registry from CallManagerProvider and with the default
 * EventBus, and onDestroy undoes both. Sent and received invitations open the call screen through
 * CallUtils.startCallActivity; the last argument is true on the caller side and false on the
 * callee side. A received remote invitation is also stored in the call invitation holder until a
 * cancel clears it. A CallListenerEvent posted on EventBus can attach or detach the registry
 * listener in between without stopping the service.
 */
package com.obvovex.video.livechat.service

import android.app.Service
import android.content.Intent
import android.os.IBinder

import com.obvovex.video.livechat.util.CallUtils
import com.obvovex.video.livechat.util.ToastUtil

import lib.call.common.event.CallListenerEvent
import lib.common.calling.core.CallEventListener
import base.sdk.call.manager.CallManagerProvider

import io.agora.rtc.IRtcEngineEventHandler
import io.agora.rtm.ErrorInfo
import io.agora.rtm.LocalInvitation
import io.agora.rtm.RemoteInvitation
import io.agora.rtm.RtmMessage

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

/**
 * Most callbacks here are empty; only the local-invitation refused and sent handlers and the
 * remote-invitation received and canceled handlers act.
 */
class CallEventListenerService : Service(), CallEventListener {

    private fun attachCallListener() {
        // The registry lookup may return null, in which case attaching here, or detaching below,
        // does nothing.
        CallManagerProvider.getCallListenerRegistry(application)?.addListener(this)
    }

    private fun detachCallListener() {
        CallManagerProvider.getCallListenerRegistry(application)?.removeListener(this)
    }

    override fun onPeerStatusChanged(peerId: String?, online: Boolean) {
    }

    override fun onMessageSendFailed(messageId: String?, errorCode: ErrorInfo?) {
    }

    override fun onMessageReceived(rtmMessage: RtmMessage?, peerId: String?) {
    }

    override fun onLocalInvitationAccepted(invitation: LocalInvitation?, response: String?) {
    }

    override fun onLocalInvitationRefused(invitation: LocalInvitation?, response: String?) {
        // The callee's response text is parsed; when parsing yields null, no toast is shown.
        CallUtils.parseCallRefuseMessage(response)?.let {
            ToastUtil.showToast(it.message)
        }
    }

    override fun onLocalInvitationCanceled(invitation: LocalInvitation?) {
    }

    override fun onLocalInvitationCreated(invitation: LocalInvitation) {
    }

    override fun onLocalInvitationSent(invitation: LocalInvitation) {
        // For an outgoing invitation the partner is the callee; the received handler below uses
        // the caller instead.
        val partnerId = invitation.calleeId
        val content = invitation.content
        val channelId = invitation.channelId
        CallUtils.startCallActivity(application, partnerId, content, channelId, true)
    }

    override fun onRemoteInvitationReceived(invitation: RemoteInvitation) {
        val partnerId = invitation.callerId
        val content = invitation.content
        val channelId = invitation.channelId
        CallUtils.startCallActivity(application, partnerId, content, channelId, false)
        // The invitation stays in the shared holder until onRemoteInvitationCanceled sets it back
        // to null.
        CallManagerProvider.getCallInvitationHolder(application)?.remoteInvitation = invitation
    }

    override fun onRemoteInvitationCanceled(invitation: RemoteInvitation?) {
        CallManagerProvider.getCallInvitationHolder(application)?.remoteInvitation = null
    }

    override fun onRemoteInvitationFailed(invitation: RemoteInvitation?) {
    }

    override fun onTokenExpiring(token: String?) {
    }

    override fun onUserJoined(uid: Int, elapsed: Int) {
    }

    override fun onChannelJoined(channel: String?, uid: Int, elapsed: Int) {
    }

    override fun onLastmileProbed(result: IRtcEngineEventHandler.LastmileProbeResult?) {
    }

    override fun onError(code: Int) {
    }

    override fun onRtcStatsReported(connectionId: Int, timeInSec: Int, averageCPU: Int, appCPU: Int) {
    }

    override fun onStatsUpdated(uid: Int, txAudioKbps: Int, rxAudioKbps: Int, rxVideoKbps: Int) {
    }

    override fun onEventReceived(eventID: Int, vararg data: Any) {
    }

    override fun onCreate() {
        super.onCreate()
        attachCallListener()
        // This registration pairs with the unregister in onDestroy; without it
        // registerCallListener would never receive events.
        EventBus.getDefault().register(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        detachCallListener()
        EventBus.getDefault().unregister(this)
    }

    override fun onBind(intent: Intent?): IBinder? {
        // Returning null makes this a started-only service that clients cannot bind to.
        return null
    }

    @Subscribe
    fun registerCallListener(callListenerEvent: CallListenerEvent) {
        // A true shouldAttach re-adds this service to the registry and false removes it, while the
        // EventBus subscription stays in place.
        if (callListenerEvent.shouldAttach()) {
            attachCallListener()
        } else {
            detachCallListener()
        }
    }
}
