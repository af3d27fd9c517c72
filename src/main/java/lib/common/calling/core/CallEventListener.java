/*
 * The contract between RtcEngineHelper and the screens and service that listen to it. Every method
 * has an empty or forwarding default, so an implementer overrides only what it needs. Forwarding
 * defaults form chains, such as onMessage to onEvent to onEventReceived. Overriding an earlier
 * link therefore stops the later ones from being called for that implementer. RTM methods take the
 * RTM SDK's types, while RTC methods take plain ints from the RTC engine handler.
 */
package lib.common.calling.core;

import io.agora.rtc.IRtcEngineEventHandler;
import io.agora.rtm.ErrorInfo;
import io.agora.rtm.LocalInvitation;
import io.agora.rtm.RemoteInvitation;
import io.agora.rtm.RtmMessage;

/**
 * What the call engine (sdk.chat.client.engine.RtcEngineHelper) tells the screens and the service
 * it has registered. The engine calls the first name of each pair; where an implementer knows the
 * event under a second name, the default body hands it on to that name, so each listener only
 * overrides what it uses.
 */
public interface CallEventListener {
    // RTM: login, connection, peers and messages
    default void onLoginFailed(String userId, ErrorInfo errorInfo) {}

    default void onConnectionStateChanged(int state, int reason) {}

    /**
     * The SDK's expiry callback has no token; the engine passes the stored one, and by default it
     * reaches onTokenExpiring.
     */
    default void onTokenExpired(String rtmToken) {
        onTokenExpiring(rtmToken);
    }

    default void onTokenExpiring(String token) {}

    default void onPeerOnlineStatus(String peerId, boolean isOnline) {
        onPeerStatusChanged(peerId, isOnline);
    }

    default void onPeerStatusChanged(String peerId, boolean online) {}

    default void onMessageReceived(RtmMessage message, String peerId) {}

    /**
     * The numeric id becomes a string and the peer id becomes the ErrorInfo's description. For
     * example, message 3 to peer "u9" failing with code 4 reaches onMessageSendFailed("3",
     * ErrorInfo(4, "u9")). The engine passes -1 when the failure has no code.
     */
    default void onPeerMessageStatus(String peerId, int messageId, int error) {
        onMessageSendFailed(String.valueOf(messageId), new ErrorInfo(error, peerId));
    }

    default void onMessageSendFailed(String messageId, ErrorInfo errorInfo) {}

    // RTM: invitations this side sends
    default void onLocalInvitationCreated(LocalInvitation invitation) {}

    default void onLocalInvitationSent(LocalInvitation invitation) {}

    default void onLocalInvitationFailed(LocalInvitation invitation) {}

    default void onLocalInvitationAccepted(LocalInvitation invitation, String response) {}

    default void onLocalInvitationRefused(LocalInvitation invitation, String response) {}

    default void onLocalInvitationCanceled(LocalInvitation invitation) {}

    // RTM: invitations this side receives
    default void handleRemoteInvitationReceived(RemoteInvitation invitation) {
        onRemoteInvitationReceived(invitation);
    }

    default void onRemoteInvitationReceived(RemoteInvitation invitation) {}

    /**
     * Not sent by the engine: RTM's callee-side "accepted" is this device's own accept.
     */
    default void handleRemoteInvitationAccepted(RemoteInvitation invitation) {}

    default void onRemoteInvitationFailed(RemoteInvitation invitation) {}

    default void onRemoteInvitationCanceled(RemoteInvitation invitation) {}

    // RTC: channel, remote users and video
    default void onChannelJoined(String channel, int uid, int elapsed) {}

    default void onUserJoined(int uid, int elapsed) {}

    default void onUserOffline(int uid, int reason) {}

    /**
     * The engine reports the first decoded remote frame here, and by default it arrives as
     * onRemoteUserJoined; plain channel arrival comes separately through onUserJoined.
     */
    default void onFirstRemoteVideoDecoded(int uid, int width, int height, int elapsed) {
        onRemoteUserJoined(uid, width, height, elapsed);
    }

    default void onRemoteUserJoined(int uid, int width, int height, int elapsed) {}

    default void onRemoteVideoStateChanged(int uid, int state, int reason, int elapsed) {}

    /** Engine events by number; 6 = a remote user's video muted (data: uid, muted). */
    default void onMessage(int eventType, Object... data) {
        onEvent(eventType, data);
    }

    default void onEvent(int eventType, Object... data) {
        onEventReceived(eventType, data);
    }

    default void onEventReceived(int eventId, Object... data) {}

    default void onNetworkStats(int lastMileDelay, int downLoss, int upLoss, int rtt) {}

    default void onStatsUpdated(int uid, int txAudioKbps, int rxAudioKbps, int rxVideoKbps) {}

    default void onRtcStatsReported(int connectionId, int timeInSec, int averageCPU, int appCPU) {}

    default void onLastmileProbeResult(IRtcEngineEventHandler.LastmileProbeResult result) {
        onLastmileProbed(result);
    }

    default void onLastmileProbed(IRtcEngineEventHandler.LastmileProbeResult result) {}

    /**
     * The engine calls onErrorCode with the RTC error number; onError is the end of the chain.
     */
    default void onErrorCode(int code) {
        onError(code);
    }

    default void onError(int code) {}
}
