/*
 * Finds the peer with RtmClient.loggedIn when each call is made, and hands every result through
 * RtmClient.post: the caller's own callback and the listener events of both sides. A send fails
 * with code 2 if the callee is not logged in or this client has no user id. An answer reaches the
 * callee's listener before the caller's.
 */
package io.agora.rtm;

/**
 * Stand-in for the Agora RTM 1.x SDK (served by no registry here): sends, cancels, accepts and refuses invitations. They are routed in memory to the client
 * of this process logged in as the peer; each event reaches the other side on the main thread.
 */
public class RtmCallManager {
    private final RtmClient client;
    RtmCallEventListener listener;

    RtmCallManager(RtmClient client) {
        this.client = client;
    }

    public void setEventListener(RtmCallEventListener listener) {
        this.listener = listener;
    }

    public LocalInvitation createLocalInvitation(String calleeId) {
        return new LocalInvitation(client.userId, calleeId);
    }

    public void sendLocalInvitation(LocalInvitation invitation, ResultCallback<Void> callback) {
        RtmClient peer = RtmClient.loggedIn(invitation.getCalleeId());
        if (client.userId == null || peer == null) {
            RtmClient.post(() -> {
                if (callback != null) callback.onFailure(new ErrorInfo(2, "peer not online"));
                if (listener != null) listener.onLocalInvitationFailure(invitation, 2);
            });
            return;
        }
        invitation.remote = new RemoteInvitation(invitation);
        RtmClient.post(() -> {
            if (callback != null) callback.onSuccess(null);
            RtmCallEventListener peerListener = peer.getRtmCallManager().listener;
            if (peerListener != null) peerListener.onRemoteInvitationReceived(invitation.remote);
            if (listener != null) listener.onLocalInvitationReceivedByPeer(invitation);
        });
    }

    public void cancelLocalInvitation(LocalInvitation invitation, ResultCallback<Void> callback) {
        RtmClient peer = RtmClient.loggedIn(invitation.getCalleeId());
        RtmClient.post(() -> {
            if (callback != null) callback.onSuccess(null);
            if (listener != null) listener.onLocalInvitationCanceled(invitation);
            if (peer != null && invitation.remote != null && peer.getRtmCallManager().listener != null) {
                peer.getRtmCallManager().listener.onRemoteInvitationCanceled(invitation.remote);
            }
        });
    }

    public void acceptRemoteInvitation(RemoteInvitation invitation, ResultCallback<Void> callback) {
        answer(invitation, true, callback);
    }

    public void refuseRemoteInvitation(RemoteInvitation invitation, ResultCallback<Void> callback) {
        answer(invitation, false, callback);
    }

    private void answer(RemoteInvitation invitation, boolean accept, ResultCallback<Void> callback) {
        if (invitation == null) {
            RtmClient.post(() -> { if (callback != null) callback.onFailure(new ErrorInfo(1, "no invitation")); });
            return;
        }
        RtmClient caller = RtmClient.loggedIn(invitation.getCallerId());
        RtmClient.post(() -> {
            if (callback != null) callback.onSuccess(null);
            if (listener != null) {
                if (accept) listener.onRemoteInvitationAccepted(invitation);
                else listener.onRemoteInvitationRefused(invitation);
            }
            RtmCallEventListener callerListener = caller == null ? null : caller.getRtmCallManager().listener;
            if (callerListener != null) {
                if (accept) callerListener.onLocalInvitationAccepted(invitation.local, invitation.getResponse());
                else callerListener.onLocalInvitationRefused(invitation.local, invitation.getResponse());
            }
        });
    }
}
