/*
 * Plays the remote party of a call inside the test process: a second RTM client logged in under
 * another user id, plus an RTC engine once it joins a channel. RTM callbacks record what happened
 * as short strings in events and keep the latest received invitation. Tests poll events and
 * invitation through Await while the callbacks fire on other threads. signIn is the static
 * counterpart that logs the app's own engine in, and it must run before the app can be invited or
 * can invite.
 */
package com.obvovex.video.livechat;

import android.content.Context;

import com.obvovex.video.livechat.prefs.AppPreferences;

import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import backend.Store;
import base.sdk.call.manager.CallManagerProvider;
import io.agora.rtc.IRtcEngineEventHandler;
import io.agora.rtc.RtcEngine;
import io.agora.rtm.LocalInvitation;
import io.agora.rtm.RemoteInvitation;
import io.agora.rtm.RtmCallEventListener;
import io.agora.rtm.RtmClient;
import io.agora.rtm.RtmClientListener;
import io.agora.rtm.RtmMessage;

/** The other side of a call in tests: a second RTM client (and RTC engine) of this process. */
public final class CallPeer implements RtmCallEventListener, RtmClientListener {
    /**
     * Written from SDK callback threads while the test thread streams over it; the copy-on-write
     * list lets those reads run without locking. Tests match entries by the exact strings added
     * below.
     */
    public final List<String> events = new CopyOnWriteArrayList<>();
    public final RtmClient rtm;
    /**
     * Volatile because the listener thread sets it and Await conditions read it on the test
     * thread; tests reset it to null to wait for a fresh invitation.
     */
    public volatile RemoteInvitation invitation;
    public RtcEngine rtc;
    /** The last invitation this peer sent. */
    public LocalInvitation sent;

    public CallPeer(String userId) {
        // The peer registers itself as both client and call listener, so every callback below
        // lands on this object.
        rtm = RtmClient.createInstance(app(), "app", this);
        rtm.getRtmCallManager().setEventListener(this);
        // Logs in with a null token under the given user id; nothing here waits for the login to
        // finish.
        rtm.login(null, userId, null);
    }

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Stores [user]'s login as the app does and logs the app's engine in to RTM. */
    public static void signIn(Store.User user) {
        // Writes the same preference keys the app reads for the signed-in user, id, token and coin
        // balance, before the engine is given the token.
        AppPreferences.getInstance().putString("KEY_MY_UID", user.id);
        AppPreferences.getInstance().putString("token", user.token);
        AppPreferences.getInstance().putString("coin", String.valueOf(user.coins));
        CallManagerProvider.getRtcEngineHelper(app()).updateToken(user.token);
        // updateToken leads to the login; waiting until the helper reports this user id keeps
        // later invitations from racing it.
        Await.until(() -> user.id.equals(CallManagerProvider.getRtcEngineHelper(app()).getLoggedInUserId()));
    }

    public void join(String channel) {
        // Only the remote-user join and offline callbacks are recorded, as "joined by <uid>" and
        // "offline <uid>", which the tests look for with startsWith.
        rtc = RtcEngine.create(app(), "app", new IRtcEngineEventHandler() {
            @Override public void onUserJoined(int uid, int elapsed) { events.add("joined by " + uid); }
            @Override public void onUserOffline(int uid, int reason) { events.add("offline " + uid); }
        });
        // Joins with a null token, empty info and uid 0.
        rtc.joinChannel(null, channel, "", 0);
    }

    public void accept() {
        // Accepts whatever invitation onRemoteInvitationReceived stored last, so the test must
        // have waited for it first.
        rtm.getRtmCallManager().acceptRemoteInvitation(invitation, null);
    }

    /** Invites [userId] with [meta] as content, as the app's engine does. */
    public LocalInvitation call(String userId, String channel, String meta) {
        LocalInvitation call = rtm.getRtmCallManager().createLocalInvitation(userId);
        call.setChannelId(channel);
        call.setContent(meta);
        // Kept so that a test can cancel this exact invitation later through
        // cancelLocalInvitation.
        sent = call;
        rtm.getRtmCallManager().sendLocalInvitation(call, null);
        return call;
    }

    @Override public void onLocalInvitationReceivedByPeer(LocalInvitation i) { events.add("received by peer"); }
    @Override public void onLocalInvitationAccepted(LocalInvitation i, String r) { events.add("accepted"); }
    @Override public void onLocalInvitationRefused(LocalInvitation i, String r) { events.add("refused " + r); }
    @Override public void onLocalInvitationCanceled(LocalInvitation i) { events.add("canceled"); }
    @Override public void onLocalInvitationFailure(LocalInvitation i, int e) { events.add("failed"); }
    /**
     * The invitation is stored before "invited" is added, so a test that sees the event can rely
     * on the field being set.
     */
    @Override public void onRemoteInvitationReceived(RemoteInvitation i) { invitation = i; events.add("invited"); }
    @Override public void onRemoteInvitationAccepted(RemoteInvitation i) {}
    @Override public void onRemoteInvitationRefused(RemoteInvitation i) {}
    @Override public void onRemoteInvitationCanceled(RemoteInvitation i) { events.add("invitation canceled"); }
    @Override public void onRemoteInvitationFailure(RemoteInvitation i, int e) {}
    @Override public void onConnectionStateChanged(int state, int reason) {}
    @Override public void onMessageReceived(RtmMessage message, String peerId) { events.add("message " + message.getText()); }
    @Override public void onTokenExpired() {}
}
