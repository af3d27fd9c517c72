/*
 * Robolectric tests of the main screen's call offer popup and what follows it, run against a
 * BackendStub that is started once per class, so its users, calls and request log carry over from
 * test to test. Each test signs in "Maya" with 100 coins and a fresh "Theo", then delivers a push
 * offer straight to MyFcmListenerService. It then follows the app by draining the application's
 * started-activity queue and building each wanted screen by hand from the intent the app started.
 * Results are read from the CallRoutes call map, the CallPeer's invitation and the stub's request
 * log. The busy-user tests first put the offered user in a backend call, so that accepting leads
 * to NoPartnerAvailableActivity's partner dialog.
 */
package com.obvovex.video.livechat.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.messaging.RemoteMessage;
import com.obvovex.video.livechat.Await;
import com.obvovex.video.livechat.CallPeer;
import com.obvovex.video.livechat.MainScreen;
import com.obvovex.video.livechat.MyFcmListenerService;
import com.obvovex.video.livechat.R;
import com.obvovex.video.livechat.service.CallEventListenerService;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import backend.BackendStub;
import backend.CallRoutes;
import backend.Store;

/**
 * The call offer popup (push type 13 on the main screen) and the recommended partners popup that
 * follows when the offered user is busy: both start a call through the backend.
 */
@RunWith(RobolectricTestRunner.class)
public class CallOfferTest {
    /**
     * Started once in startBackend and shared by every test, so checks on it compare counts taken
     * before an action with counts taken after.
     */
    private static BackendStub backend;
    /**
     * Its calls map holds every call the backend has set up so far, keyed by call id; lastCallId
     * takes its last key.
     */
    private static CallRoutes calls;
    /**
     * Every controller built during a test, filled by show and the setup, so that closeScreens can
     * destroy them all.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();
    private Application app;
    private Store.User me;
    private Store.User them;
    /**
     * The callee's side of a call, watched for the invitation that an accepted offer sends.
     */
    private CallPeer peer;

    @BeforeClass
    public static void startBackend() {
        backend = BackendStub.start();
        calls = backend.group(CallRoutes.class);
    }

    @Before
    public void signInBothSides() {
        app = RuntimeEnvironment.getApplication();
        me = MainScreen.signIn(backend, "Maya", 100);
        // The nanoTime suffix gives each test's user a distinct address in the shared store.
        them = backend.store.signUp("Theo", "theo" + System.nanoTime() + "@example.org", false);
        CallPeer.signIn(me);
        peer = new CallPeer(them.id);
        Robolectric.buildService(CallEventListenerService.class).create();
        screens.add(Robolectric.buildActivity(MainActivityTabs.class).setup());
        // Tests go on only after the main screen's start-up has stored a value under "message" in
        // AppPreferences.
        Await.until(() -> com.obvovex.video.livechat.prefs.AppPreferences.getInstance().hasValue("message"));
    }

    @After
    public void closeScreens() {
        screens.forEach(ActivityController::destroy);
    }

    /**
     * Builds the screen through setup (create, start, resume) from the intent the app produced, so
     * the screen sees the app's extras, and records the controller for teardown.
     */
    private <T extends android.app.Activity> T show(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        screens.add(controller);
        return controller.get();
    }

    /** Waits for the app to start [screen], passing over the other screens it starts. */
    private Intent started(Class<?> screen) {
        // A one-slot array, because the lambda passed to Await.until can capture only effectively
        // final locals but still has to hand back the match.
        Intent[] found = new Intent[1];
        Await.until(() -> {
            // Each poll takes queued intents until the wanted class turns up. Intents for other
            // screens taken on the way are lost for good, while intents queued after the match
            // stay for the next look.
            for (Intent next; found[0] == null && (next = shadowOf(app).getNextStartedActivity()) != null; ) {
                if (screen.getName().equals(next.getComponent().getClassName())) found[0] = next;
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** The screens the app has started since the last look. */
    private List<String> startedNow() {
        List<String> names = new ArrayList<>();
        // Taking intents empties the queue, so a second call reports only screens started after
        // the first call.
        for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
            names.add(next.getComponent().getClassName());
        }
        return names;
    }

    /** A call offer for [user] arrives as a push message; the main screen opens the offer popup. */
    private void pushOffer(Store.User user) {
        // The data mirrors a type 13 push: the user's name and id, plus a text of the name
        // followed by " is free".
        RemoteMessage offer = new RemoteMessage.Builder("x@fcm.googleapis.com").addData("type", "13")
                .addData("name", user.firstName).addData("userId", user.id).addData("text", user.firstName + " is free").build();
        // The message is handed directly to a freshly created service on the test thread, with no
        // real messaging involved.
        Robolectric.buildService(MyFcmListenerService.class).create().get().onMessageReceived(offer);
    }

    private CallDistributionActivity offer(Store.User user) {
        pushOffer(user);
        // Waits for the app to start the popup, then builds the popup from that same intent so it
        // gets the push's extras.
        CallDistributionActivity popup = show(CallDistributionActivity.class, started(CallDistributionActivity.class));
        assertEquals(user.firstName, ((TextView) popup.findViewById(R.id.callerNameText)).getText().toString());
        return popup;
    }

    @Test
    public void acceptingTheOfferStartsTheCallAndNoOfferOpensDuringIt() {
        // In this popup, cancelButton is the button that accepts the offer: the test expects the
        // peer to receive an invitation after clicking it.
        offer(them).findViewById(R.id.cancelButton).performClick();
        Await.until(() -> peer.invitation != null);
        // The channel is "call_" followed by the newest backend call id; for example, call id "7"
        // gives "call_7".
        assertEquals("call_" + lastCallId(), peer.invitation.getChannelId());

        // The call screen has to be built and showing before the second push, so that the check
        // below covers an offer that arrives during a call.
        show(CallActivity.class, started(CallActivity.class));
        pushOffer(them);
        // Runs the main looper's pending work, so any start of the popup is queued before
        // startedNow looks.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(startedNow().contains(CallDistributionActivity.class.getName()));
    }

    @Test
    public void closingTheOfferSendsNothing() {
        // Requests made by earlier tests are counted and skipped below, so only this test's
        // requests are checked.
        int before = backend.received.size();
        CallDistributionActivity activity = offer(them);
        activity.findViewById(R.id.closeButton).performClick();
        assertTrue(activity.isFinishing());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(backend.received.stream().skip(before).noneMatch(r -> r.path.startsWith("/v1/video_calls")));
    }

    /**
     * Depends on the key set's iteration order putting the newest call last; returns null when no
     * call exists.
     */
    private static String lastCallId() {
        String last = null;
        for (String id : calls.calls.keySet()) last = id;
        return last;
    }

    /** [caller] calls [callee] at the backend: both are in a call while it rings. */
    private static void call(Store.User caller, Store.User callee) throws Exception {
        // Gives the caller 100 coins first, because the shared store may hold any balance an
        // earlier test left.
        caller.coins = 100;
        // A GET to /v1/video_calls/ followed by the callee's id, with the caller's id in the
        // userid header. A 200 reply means the backend set up the call, and both users then count
        // as in a call.
        HttpURLConnection call = (HttpURLConnection) new URL(backend.url() + "/v1/video_calls/" + callee.id).openConnection();
        call.setRequestProperty("userid", caller.id);
        assertEquals(200, call.getResponseCode());
    }

    /** An offer for a user who is in a call, accepted: the popup of partners the backend recommends. */
    private NoPartnerAvailableActivity offerABusyUser() throws Exception {
        Store.User busy = backend.store.signUp("Bea", "bea" + System.nanoTime() + "@example.org", false);
        // Cal, a new male user, calls Bea, so Bea is busy by the time she is offered.
        call(MainScreen.other(backend, "Cal", "Male"), busy);

        offer(busy).findViewById(R.id.cancelButton).performClick();
        NoPartnerAvailableActivity activity = show(NoPartnerAvailableActivity.class, started(NoPartnerAvailableActivity.class));
        // Moves the main looper's clock 300 ms forward, which the partner dialog needs before it
        // shows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Bea can't take a call now", ((TextView) dialog.findViewById(R.id.no_video_msg)).getText().toString());
        return activity;
    }

    private static View partnerRow() {
        // RecyclerView lays out no rows by itself here. Measuring it and laying it out in a 1000
        // by 1000 box creates the first rows, so getChildAt(0) returns a row whenever the list has
        // entries.
        RecyclerView list = ShadowDialog.getLatestDialog().findViewById(R.id.partner_recyclerView);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 1000);
        return list.getChildAt(0);
    }

    @Test
    public void anOfferForABusyUserOffersRecommendedPartnersWhoCanBeCalled() throws Exception {
        offerABusyUser();
        int before = calls.calls.size();
        partnerRow().findViewById(R.id.video_chat_lyt).performClick();
        Await.until(() -> calls.calls.size() > before);
        // The new call must come from the viewer, not from the busy user.
        assertEquals(me.id, calls.calls.get(lastCallId()).callerId);
    }

    @Test
    public void aRecommendedPartnerTheViewerCannotAffordIsNotCalled() throws Exception {
        NoPartnerAvailableActivity activity = offerABusyUser();
        // Store users are the backend's live records, so setting the balance to zero after the
        // dialog shows makes the click itself run into the coin check.
        me.coins = 0;
        int before = calls.calls.size();
        partnerRow().findViewById(R.id.video_chat_lyt).performClick();
        // With too few coins, the screen finishes instead of placing a call.
        Await.until(activity::isFinishing);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(before, calls.calls.size());
        assertFalse(startedNow().contains(CallActivity.class.getName()));
    }

    @Test
    public void anOfferForABusyUserWithNobodyFreeClosesWithoutThePopup() throws Exception {
        // Every other stored user calls a fresh "Pat", so every user except the viewer, the Pats
        // included, is in a call and nobody can be recommended.
        for (Store.User user : backend.store.users()) {
            if (user != me) call(user, backend.store.signUp("Pat", "pat" + System.nanoTime() + "@example.org", false));
        }
        offer(them).findViewById(R.id.cancelButton).performClick();
        NoPartnerAvailableActivity activity = show(NoPartnerAvailableActivity.class, started(NoPartnerAvailableActivity.class));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(activity.isFinishing());
        // Checks every dialog shown so far, not only the latest one, for the partner message view.
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(d -> d.findViewById(R.id.no_video_msg) != null));
    }

    @Test
    public void tappingAPartnersPhotoOpensTheirProfile() throws Exception {
        offerABusyUser();
        partnerRow().findViewById(R.id.chat_partner_img).performClick();
        Intent next = started(MyProfileActivity.class);
        // The profile screen is started with a non-empty "id" extra for the tapped partner.
        assertFalse(next.getStringExtra("id").isEmpty());
    }
}
