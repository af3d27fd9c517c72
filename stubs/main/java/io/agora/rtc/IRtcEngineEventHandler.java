package io.agora.rtc;

/**
 * Stand-in for Agora RTC 3.x's event handler (the served SDK's native engine does not load on the
 * JVM): the callbacks the app's engine forwards, with empty bodies.
 */
public abstract class IRtcEngineEventHandler {
    /**
     * Has no fields here, unlike the SDK's class, which carries the probe's figures.
     */
    public static class LastmileProbeResult {
    }

    public void onJoinChannelSuccess(String channel, int uid, int elapsed) {}

    public void onUserJoined(int uid, int elapsed) {}

    public void onUserOffline(int uid, int reason) {}

    public void onFirstRemoteVideoDecoded(int uid, int width, int height, int elapsed) {}

    public void onRemoteVideoStateChanged(int uid, int state, int reason, int elapsed) {}

    public void onUserMuteVideo(int uid, boolean muted) {}

    public void onLastmileProbeResult(LastmileProbeResult result) {}

    public void onError(int err) {}
}
