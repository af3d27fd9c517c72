package io.agora.rtm;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the Agora RTM 1.x SDK (served by no registry here). There is no cloud: clients logged in within this process are kept by user id, and peer
 * messages and invitations go from one to the other in memory. Every callback runs on the main
 * thread (posted, so it comes after the request returns, as the real SDK's do).
 */
public class RtmClient {
    private static final Map<String, RtmClient> online = new ConcurrentHashMap<>();
    private static final Handler main = new Handler(Looper.getMainLooper());

    private final RtmClientListener listener;
    private final RtmCallManager callManager = new RtmCallManager(this);
    String userId;

    protected RtmClient(RtmClientListener listener) {
        this.listener = listener;
    }

    /**
     * The app id is ignored and nothing is thrown, unlike the SDK, which throws when creation
     * fails.
     */
    public static RtmClient createInstance(Context context, String appId, RtmClientListener listener) {
        return new RtmClient(listener);
    }

    static RtmClient loggedIn(String userId) {
        return userId == null ? null : online.get(userId);
    }

    /**
     * Callbacks run on the main looper here, unlike the SDK, which calls listeners and callbacks
     * on its own thread.
     */
    static void post(Runnable runnable) {
        main.post(runnable);
    }

    public void login(String token, String userId, ResultCallback<Void> callback) {
        if (userId == null || userId.isEmpty()) {
            post(() -> { if (callback != null) callback.onFailure(new ErrorInfo(3, "invalid user id")); });
            return;
        }
        this.userId = userId;
        online.put(userId, this);
        post(() -> {
            if (listener != null) listener.onConnectionStateChanged(3, 2);
            if (callback != null) callback.onSuccess(null);
        });
    }

    public void logout(ResultCallback<Void> callback) {
        if (userId != null) {
            online.remove(userId, this);
        }
        userId = null;
        post(() -> {
            if (listener != null) listener.onConnectionStateChanged(1, 5);
            if (callback != null) callback.onSuccess(null);
        });
    }

    public RtmMessage createMessage(String text) {
        return new RtmMessage(text);
    }

    /**
     * The options are ignored here, including any offline-messaging setting the SDK would honour.
     */
    public void sendMessageToPeer(String peerId, RtmMessage message, SendMessageOptions options,
                                  ResultCallback<Void> callback) {
        RtmClient peer = loggedIn(peerId);
        String from = userId;
        post(() -> {
            if (peer == null || from == null) {
                if (callback != null) callback.onFailure(new ErrorInfo(3, "peer not online"));
                return;
            }
            if (callback != null) callback.onSuccess(null);
            if (peer.listener != null) peer.listener.onMessageReceived(new RtmMessage(message.getText()), from);
        });
    }

    public RtmCallManager getRtmCallManager() {
        return callManager;
    }
}
