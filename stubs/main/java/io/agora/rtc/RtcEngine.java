package io.agora.rtc;

import android.content.Context;
import android.view.SurfaceView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import io.agora.rtc.video.VideoCanvas;
import io.agora.rtc.video.VideoEncoderConfiguration;

/**
 * Stand-in for Agora RTC 3.x's RtcEngine (the served SDK's native engine does not load on the
 * JVM). No media flows: joining a channel reports success to the handler, and engines of this
 * process that share a channel see each other join (user joined, remote video starting, first
 * frame decoded), mute their video and go offline; the audience of a live broadcast sees the
 * others without being seen. A renderer view is a plain SurfaceView.
 */
public class RtcEngine {
    private static final Map<String, List<RtcEngine>> channels = new HashMap<>();
    private static final AtomicInteger nextUid = new AtomicInteger(1000);

    private final IRtcEngineEventHandler handler;
    private String channel;
    private int uid;
    public boolean audioMuted;
    public boolean videoMuted;
    public boolean speakerphone;
    public int cameraSwitches;
    private int channelProfile;
    private int clientRole = 1;

    protected RtcEngine(IRtcEngineEventHandler handler) {
        this.handler = handler;
    }

    /**
     * The context and app id go unused and nothing is thrown, unlike the SDK's create, which
     * throws when the engine cannot be set up.
     */
    public static synchronized RtcEngine create(Context context, String appId, IRtcEngineEventHandler handler) {
        return new RtcEngine(handler);
    }

    public static SurfaceView CreateRendererView(Context context) {
        return new SurfaceView(context);
    }

    public String getChannel() {
        return channel;
    }

    public int joinChannel(String token, String channelName, String optionalInfo, int optionalUid) {
        if (channel != null) {
            leaveChannel();
        }
        List<RtcEngine> others;
        synchronized (channels) {
            channel = channelName;
            // A zero uid takes the next number of a process-wide counter that starts at 1000,
            // unlike the SDK, where the server assigns the uid.
            uid = optionalUid != 0 ? optionalUid : nextUid.getAndIncrement();
            List<RtcEngine> members = channels.computeIfAbsent(channelName, c -> new ArrayList<>());
            others = new ArrayList<>(members);
            members.add(this);
        }
        // Callbacks here run at once on the thread calling joinChannel, unlike the SDK, which
        // calls its handler on its own thread.
        handler.onJoinChannelSuccess(channelName, uid, 0);
        for (RtcEngine other : others) {
            if (!audience()) other.seeJoin(this);
            if (!other.audience()) seeJoin(other);
        }
        return 0;
    }

    /** In a live broadcast (profile 1) the audience (role 2) sees the hosts but is not seen. */
    private boolean audience() {
        return channelProfile == 1 && clientRole == 2;
    }

    private void seeJoin(RtcEngine other) {
        handler.onUserJoined(other.uid, 0);
        handler.onRemoteVideoStateChanged(other.uid, 1, 0, 0);
        handler.onFirstRemoteVideoDecoded(other.uid, 640, 360, 0);
    }

    public int leaveChannel() {
        List<RtcEngine> others = new ArrayList<>();
        synchronized (channels) {
            List<RtcEngine> members = channel == null ? null : channels.get(channel);
            if (members != null) {
                members.remove(this);
                if (!audience()) others.addAll(members);
                if (members.isEmpty()) {
                    channels.remove(channel);
                }
            }
            channel = null;
        }
        for (RtcEngine other : others) {
            other.handler.onUserOffline(uid, 0);
        }
        return 0;
    }

    public int setVideoEncoderConfiguration(VideoEncoderConfiguration config) {
        return 0;
    }

    public int enableVideo() {
        return 0;
    }

    public int setChannelProfile(int profile) {
        channelProfile = profile;
        return 0;
    }

    public int setClientRole(int role) {
        clientRole = role;
        return 0;
    }

    public int setupLocalVideo(VideoCanvas local) {
        return 0;
    }

    public int setupRemoteVideo(VideoCanvas remote) {
        return 0;
    }

    public int startPreview() {
        return 0;
    }

    /**
     * Only the flag is stored and other engines are not told, unlike the SDK, which reports the
     * change to remote users through onUserMuteAudio.
     */
    public int muteLocalAudioStream(boolean muted) {
        audioMuted = muted;
        return 0;
    }

    public int muteLocalVideoStream(boolean muted) {
        videoMuted = muted;
        List<RtcEngine> others = new ArrayList<>();
        synchronized (channels) {
            List<RtcEngine> members = channel == null ? null : channels.get(channel);
            if (members != null) {
                others.addAll(members);
            }
        }
        for (RtcEngine other : others) {
            if (other != this) {
                other.handler.onUserMuteVideo(uid, muted);
            }
        }
        return 0;
    }

    public int switchCamera() {
        cameraSwitches++;
        return 0;
    }

    public int setEnableSpeakerphone(boolean enabled) {
        speakerphone = enabled;
        return 0;
    }
}
