package io.agora.rtm;

/** Stand-in for the Agora RTM 1.x SDK (served by no registry here): what a logged-in client is told. */
public interface RtmClientListener {
    void onConnectionStateChanged(int state, int reason);

    void onMessageReceived(RtmMessage message, String peerId);

    void onTokenExpired();
}
