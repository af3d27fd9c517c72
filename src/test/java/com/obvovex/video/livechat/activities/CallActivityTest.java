/*
 * Exercises one-to-one calls end to end. The app signs in with one user, and a CallPeer logged in
 * as another user answers, refuses, cancels or calls. A class-wide BackendStub records requests
 * and call records through its CallRoutes group. Each test creates fresh users and the call event
 * service, reaches CallActivity through the intent the service starts, and checks screen state,
 * backend records and peer events. Await drives the main looper between steps. Every call screen
 * opened is destroyed after the test, so no call leaks into the next one.
 */
package com.obvovex.video.livechat.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.obvovex.video.livechat.Await;
import com.obvovex.video.livechat.CallPeer;
import com.obvovex.video.livechat.MainScreen;
import com.obvovex.video.livechat.R;
import com.obvovex.video.livechat.service.CallEventListenerService;
import com.obvovex.video.livechat.util.CallUtils;
import com.obvovex.video.livechat.viewmodel.VideoCallViewModel;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import android.app.Dialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;
import com.obvovex.video.livechat.prefs.AppPreferences;
import io.agora.rtm.RtmMessage;
import org.robolectric.shadows.ShadowDialog;

import backend.BackendStub;
import backend.CallRoutes;
import backend.Store;
import base.sdk.call.manager.CallManagerProvider;
import io.agora.rtc.RtcEngine;

/** One-to-one calls between the app's user and a second in-process RTM client. */
@RunWith(RobolectricTestRunner.class)
public class CallActivityTest {
    /**
     * Started once for the class; users made by earlier tests stay in its store, which is why each
     * test signs up new ones.
     */
    private static BackendStub backend;
    /**
     * The call routes of the backend, holding a record per video call that tests read and edit
     * directly.
     */
    private static CallRoutes calls;
    private Application app;
    /**
     * Every controller opened through screen, so that closeScreens can destroy them all.
     */
    private final List<ActivityController<CallActivity>> screens = new ArrayList<>();
    private Store.User me;
    private Store.User them;
    private CallPeer peer;

    @BeforeClass
    public static void startBackend() {
        backend = BackendStub.start();
        calls = backend.group(CallRoutes.class);
    }

    @Before
    public void signInBothSides() {
        app = RuntimeEnvironment.getApplication();
        // Nanosecond-stamped emails keep the users distinct across tests. Maya starts with 100
        // coins, the balance the gift and duration checks subtract from.
        me = backend.store.signUp("Maya", "maya" + System.nanoTime() + "@example.org", false);
        me.coins = 100;
        them = backend.store.signUp("Theo", "theo" + System.nanoTime() + "@example.org", false);
        CallPeer.signIn(me);
        // The service must exist before any invitation arrives, since it is what turns invitations
        // into started call screens.
        Robolectric.buildService(CallEventListenerService.class).create();
        peer = new CallPeer(them.id);
    }

    /** A call screen, closed after the test so that no later test sees a call running. */
    private CallActivity screen(Intent intent) {
        ActivityController<CallActivity> controller = Robolectric.buildActivity(CallActivity.class, intent).setup();
        screens.add(controller);
        return controller.get();
    }

    @After
    public void closeScreens() {
        // Destroys every screen opened, in order, so that an ongoing call is torn down even when a
        // test fails midway.
        screens.forEach(ActivityController::destroy);
    }

    /** The app asks the backend for a call to the peer as a profile does; the peer is invited. */
    private void invitePeer() {
        VideoCallViewModel viewModel = new VideoCallViewModel();
        // observeForever needs no lifecycle owner, so the details reply reaches
        // handleVideoDetails, which makes the app invite the peer.
        viewModel.getVideoDetails(them.id).observeForever(details -> viewModel.handleVideoDetails(app, details));
        Await.until(() -> peer.invitation != null);
    }

    /** The app calls the peer; the service opens the ringing call screen. */
    private CallActivity callThePeer() {
        invitePeer();
        // Peeking waits without consuming; the intent is taken only once it exists.
        Await.until(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertTrue(intent.getBooleanExtra("IS_OUTGOING", false));
        CallActivity activity = screen(intent);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.outgoing_call_view).getVisibility());
        return activity;
    }

    /** The peer calls the app; the service opens the incoming call screen. */
    private CallActivity receiveACall(String channel) {
        // The meta is built with the app's own CallUtils and serialised with Gson, so the app
        // parses it as one of its own invitations.
        String meta = new com.google.gson.Gson().toJson(CallUtils.INSTANCE.buildCallMeta("", "", "Theo", "Maya",
                them.id, "0", channel, "", ""));
        peer.call(me.id, channel, meta);
        Await.until(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertFalse(intent.getBooleanExtra("IS_OUTGOING", true));
        // No screen of the app is showing: the call also rings as a full-screen notification.
        assertTrue(shadowOf(app.getSystemService(android.app.NotificationManager.class)).getAllNotifications()
                .stream().anyMatch(n -> n.fullScreenIntent != null));
        CallActivity activity = screen(intent);
        assertEquals("Theo", ((TextView) activity.findViewById(R.id.tv_caller_name)).getText().toString());
        return activity;
    }

    private static CallRoutes.VideoCall lastCall() {
        CallRoutes.VideoCall last = null;
        // Walks the whole map and keeps the last value; null when no call was recorded.
        for (CallRoutes.VideoCall call : calls.calls.values()) last = call;
        return last;
    }

    private static String timer(CallActivity activity) {
        return ((TextView) activity.findViewById(R.id.tv_timer)).getText().toString();
    }

    @Test
    public void anOutgoingCallAcceptedByThePeerConnectsAndReportsToTheBackend() {
        CallActivity activity = callThePeer();
        CallRoutes.VideoCall call = lastCall();
        assertEquals(me.id, call.callerId);
        peer.accept();
        peer.join(call.channelId);
        // The timer reading "00 : 00" is taken as the sign that the call connected.
        Await.until(() -> "00 : 00".equals(timer(activity)));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rl_call_view).getVisibility());
        // A PATCH to this call's path shows that the connected call reports back to the backend.
        Await.until(() -> backend.received.stream().anyMatch(r -> r.method.equals("PATCH") && r.path.equals("/v1/video_calls/" + call.id)));
        // Setting the record by hand lets the end summary be checked without waiting two real
        // minutes.
        call.callTimer = 120; // as if the heartbeats had reported two minutes

        activity.onClickCallEnd(activity.findViewById(R.id.call_end));
        assertTrue(activity.isFinishing());
        // Ending is confirmed both by the backend record naming Maya and by the peer's engine
        // seeing her leave.
        Await.until(() -> me.id.equals(call.endedBy) && peer.events.stream().anyMatch(e -> e.startsWith("offline")));

        // CallPeer.signIn doesn't store the FCM token that MainScreen.signIn does, so it is set
        // before the main screen opens.
        AppPreferences.getInstance().putString("FCM_TOKEN", "fcm-" + me.id);
        MainActivityTabs main = MainScreen.open();
        main.findViewById(R.id.mBtm_Tab3).performClick();
        Await.until(() -> main.findViewById(R.id.list_favorites) != null);
        ListView list = main.findViewById(R.id.list_favorites);
        // Waits for at least one row past the list's headers, the first being the summary of the
        // call just ended.
        Await.until(() -> list.getAdapter() != null && list.getAdapter().getCount() > list.getHeaderViewsCount());
        // The row view is built straight from the adapter and clicked; the click starts
        // MessageTypeActivity, whose intent is consumed next.
        list.getAdapter().getView(list.getHeaderViewsCount(), null, list).performClick();
        MessageTypeActivity detail = Robolectric.buildActivity(MessageTypeActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        // 120 seconds cost 20 coins, so Maya's 100 drops to 80.
        assertEquals("Call duration: 120, Coins used: 20, Coins balance: 80", ((TextView) detail.findViewById(R.id.msg_txt)).getText().toString());
    }

    @Test
    public void anIncomingCallAcceptedJoinsThePeersChannel() {
        CallActivity activity = receiveACall("ch-in");
        activity.onClickAcceptCall(activity.findViewById(R.id.incoming_call_view));
        Await.until(() -> peer.events.contains("accepted"));
        peer.join("ch-in");
        Await.until(() -> "00 : 00".equals(timer(activity)) && peer.events.stream().anyMatch(e -> e.startsWith("joined by")));
    }

    @Test
    public void aRefusedCallShowsTheRefuseMessageAndCloses() {
        CallActivity activity = callThePeer();
        // The response set here is the app's own busy message, so the caller must show callee_busy
        // as a toast.
        peer.invitation.setResponse(CallUtils.INSTANCE.createCallRefuseMessage(app, true));
        peer.rtm.getRtmCallManager().refuseRemoteInvitation(peer.invitation, null);
        Await.until(activity::isFinishing);
        assertEquals(app.getString(R.string.callee_busy), ShadowToast.getTextOfLatestToast());
        // Moving the start back by the ring time makes the backend treat the refused call's
        // ringing as over; clearing invitation makes invitePeer wait for a new one.
        lastCall().startedAt -= calls.ringMillis; // the refused call's ring time is over
        peer.invitation = null;
        invitePeer(); // Theo is not kept busy by it
    }

    @Test
    public void aCallCancelledByTheCallerClearsTheHolderAndCloses() {
        CallActivity activity = receiveACall("ch-cancel");
        // While ringing, the holder keeps the remote invitation; cancelling must empty it as the
        // screen closes.
        assertTrue(CallManagerProvider.getCallInvitationHolder(app).getRemoteInvitation() != null);
        peer.rtm.getRtmCallManager().cancelLocalInvitation(peer.sent, null);
        Await.until(activity::isFinishing);
        assertNull(CallManagerProvider.getCallInvitationHolder(app).getRemoteInvitation());
    }

    @Test
    public void anUnansweredCallStopsRingingAfter20Seconds() {
        CallActivity activity = callThePeer();
        CallRoutes.VideoCall call = lastCall();
        // Advancing the looper clock by 20 seconds fires the ring timeout. The call must then
        // close, be marked failed at the backend, and be cancelled toward the peer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        Await.until(() -> activity.isFinishing() && call.failed && peer.events.contains("invitation canceled"));
    }

    @Test
    public void aHeartbeatAnsweredWithStatus2EndsTheCall() {
        CallActivity activity = callThePeer();
        CallRoutes.VideoCall call = lastCall();
        peer.accept();
        peer.join(call.channelId);
        Await.until(() -> "00 : 00".equals(timer(activity)));
        // Setting endedBy marks the call as ended at the backend, so the next heartbeat is
        // answered with the status that ends it.
        call.endedBy = "";
        // Five seconds of looper time trigger the next heartbeat; together with the one after
        // connecting, at least two PATCH requests are expected.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        Await.until(activity::isFinishing);
        assertTrue(backend.received.stream().filter(r -> r.method.equals("PATCH")).count() >= 2);
    }

    @Test
    public void theCallControlsReachTheEngine() {
        CallActivity activity = receiveACall("ch-controls");
        activity.onClickAcceptCall(activity.findViewById(R.id.incoming_call_view));
        RtcEngine engine = CallManagerProvider.getRtcEngine(app);
        activity.findViewById(R.id.iv_mute_audio).performClick();
        activity.findViewById(R.id.iv_mute_video).performClick();
        activity.findViewById(R.id.iv_switch_camera).performClick();
        activity.findViewById(R.id.iv_speaker).performClick();
        assertTrue(engine.audioMuted);
        assertTrue(engine.videoMuted);
        assertEquals(1, engine.cameraSwitches);
        // One press on each control: audio and video end up muted, the camera has switched once,
        // and the speakerphone is off.
        assertFalse(engine.speakerphone);
    }

    /** An accepted incoming call whose gift sheet is open; the [index]th gift is picked. */
    private CallActivity pickAGift(int coins, int index) {
        // The coin preference is the balance the gift sheet shows, which the assertion below
        // checks.
        AppPreferences.getInstance().putString("coin", String.valueOf(coins));
        CallActivity activity = receiveACall("ch-gift" + index);
        activity.onClickAcceptCall(activity.findViewById(R.id.incoming_call_view));
        // The gift button is polled until it is enabled before it is clicked.
        Await.until(() -> activity.findViewById(R.id.ll_gift).isEnabled());
        activity.findViewById(R.id.ll_gift).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment sheet = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("Gifts Dialog");
        assertTrue(((TextView) sheet.requireView().findViewById(R.id.tv_coins)).getText().toString().contains(String.valueOf(coins)));
        RecyclerView list = sheet.requireView().findViewById(R.id.rv_gifts);
        // A RecyclerView only creates child views once measured and laid out, so a fixed 1000 by
        // 1000 layout makes the gift rows exist to be clicked.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 1000);
        list.getChildAt(index).performClick();
        return activity;
    }

    @Test
    public void aGiftWithEnoughCoinsIsPaidAtTheBackendAndReachesThePeer() {
        // The first gift is the 10-coin Rose: 100 - 10 = 90 at the backend, and the peer receives
        // its id "1" and a message naming it.
        pickAGift(100, 0);
        Await.until(() -> peer.events.stream().anyMatch(e -> e.startsWith("message") && e.contains("Rose")));
        assertEquals(90, me.coins);
        assertEquals(List.of("1"), them.extra.get("gifts_received"));
        assertEquals(app.getString(R.string.gift_sent), ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.popup_title)).getText().toString());
    }

    @Test
    public void aGiftCostingMoreThanTheBalanceShowsTheRechargePopupAndSendsNothing() {
        // Requests already received are counted so that only those made during this test are
        // searched below.
        int before = backend.received.size();
        // The third gift costs more than the 20 coins shown, so the app shows the recharge popup.
        // No send_gifts request goes out, and the backend balance stays at 100.
        pickAGift(20, 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.popup_txt)).getText().toString().contains("recharge"));
        assertFalse(backend.received.stream().skip(before).anyMatch(r -> r.path.equals("/v1/send_gifts")));
        assertEquals(100, me.coins);
    }

    @Test
    public void aPeersGiftRequestOpensTheRequestPopupAndAcceptingSendsIt() {
        CallActivity activity = receiveACall("ch-request");
        activity.onClickAcceptCall(activity.findViewById(R.id.incoming_call_view));
        Await.until(() -> activity.findViewById(R.id.ll_gift).isEnabled());
        // A message carrying a gift name is read as a request; the popup names the sender, and
        // accepting charges its 10 coins, 100 to 90.
        RtmMessage request = peer.rtm.createMessage("{\"id\":\"1\",\"name\":\"Rose\",\"coins\":\"10\"}");
        peer.rtm.sendMessageToPeer(me.id, request, null, null);
        Await.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.alertImageTitle) != null);
        Dialog popup = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) popup.findViewById(R.id.alertImageTitle)).getText().toString().contains("Theo"));
        popup.findViewById(R.id.dialogButtonYes).performClick();
        Await.until(() -> me.coins == 90);
    }

    @Test
    public void aSentGiftIsNoRequestAndARequestShowsAndChargesTheListedGiftsCost() {
        CallActivity activity = receiveACall("ch-listed");
        activity.onClickAcceptCall(activity.findViewById(R.id.incoming_call_view));
        Await.until(() -> activity.findViewById(R.id.ll_gift).isEnabled());
        // A message with senderName and no name describes a gift sent rather than a request, so no
        // request popup may appear.
        peer.rtm.sendMessageToPeer(me.id, peer.rtm.createMessage("{\"id\":\"1\",\"coins\":\"10\",\"senderName\":\"Theo\"}"), null, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(d -> d.findViewById(R.id.alertImageTitle) != null));

        // The request lists gift id "2" with coins "1", yet the popup shows 50 and Maya is charged
        // 50, 100 to 50: the cost comes from the listed gift, not from the message.
        peer.rtm.sendMessageToPeer(me.id, peer.rtm.createMessage("{\"id\":\"2\",\"name\":\"Teddy\",\"coins\":\"1\"}"), null, null);
        Await.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.alertImageTitle) != null);
        Dialog popup = ShadowDialog.getLatestDialog();
        assertEquals(String.format(app.getString(R.string.gift_cost), "50"), ((TextView) popup.findViewById(R.id.alertImageMessage)).getText().toString());
        popup.findViewById(R.id.dialogButtonYes).performClick();
        Await.until(() -> me.coins == 50);
    }
}
