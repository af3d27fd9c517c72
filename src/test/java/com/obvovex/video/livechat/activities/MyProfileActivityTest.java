/*
 * Tests MyProfileActivity, the screen that shows another user's profile, against a shared
 * BackendStub and the RtcEngine used for live previews. open creates a fresh viewer with a chosen
 * coin balance and mirrors it into AppPreferences. It then builds the screen for the given profile
 * and waits until either the name is bound or the VIP lock is shown. Tests click buttons and
 * confirm dialogs, then check the stub's routes and request log, the viewer's Store.User, toasts,
 * next started activities or the engine's channel.
 */
package com.obvovex.video.livechat.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.obvovex.video.livechat.Await;
import com.obvovex.video.livechat.MainScreen;
import com.obvovex.video.livechat.R;
import com.obvovex.video.livechat.prefs.AppPreferences;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.Arrays;

import backend.BackendStub;
import backend.DiscoverRoutes;
import backend.Store;
import io.agora.rtc.IRtcEngineEventHandler;
import io.agora.rtc.RtcEngine;

@RunWith(RobolectricTestRunner.class)
public class MyProfileActivityTest {
    private static BackendStub backend;
    private static DiscoverRoutes routes;
    /**
     * Set by open for the current test; JUnit builds a new instance for each test, so me and
     * controller never carry over.
     */
    private Store.User me;
    /**
     * Kept so tests can drive the lifecycle after the screen is open.
     */
    private ActivityController<MyProfileActivity> controller;

    @BeforeClass
    public static void startBackend() {
        backend = BackendStub.start();
        routes = backend.group(DiscoverRoutes.class);
    }

    /** Signs in a viewer with these coins (stored as home stores them) and opens that profile. */
    private MyProfileActivity open(Store.User profile, int coins) {
        // Each call creates a new viewer, so one test's coins, follows or messages can't affect
        // another's.
        me = MainScreen.other(backend, "Viewer", "Male");
        me.coins = coins;
        me.extra.put("messagesSent", 5); // no free message left, as the stored "message" says
        AppPreferences.getInstance().putString("KEY_MY_UID", me.id);
        AppPreferences.getInstance().putString("coin", String.valueOf(coins));
        AppPreferences.getInstance().putString("message", "0");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MyProfileActivity.class).putExtra("id", profile.id);
        controller = Robolectric.buildActivity(MyProfileActivity.class, intent).setup();
        MyProfileActivity screen = controller.get();
        // An exclusive profile seen by a non-VIP never gets its name filled, so the visible lock
        // must also end the wait.
        Await.until(() -> ((TextView) screen.findViewById(R.id.profile_name)).getText().length() > 0
                || screen.findViewById(R.id.vip_locked).getVisibility() == View.VISIBLE);
        return screen;
    }

    private static Store.User profile(String name) {
        Store.User user = MainScreen.other(backend, name, "Female");
        // Sets every field the bind test reads; the two interests are also what the background
        // test counts as chips.
        user.extra.put("age", 24);
        user.extra.put("countryCode", "IN");
        user.extra.put("aboutMe", "Likes hiking");
        user.extra.put("interests", Arrays.asList("Music", "Travel"));
        user.extra.put("feedbackScore", 0);
        return user;
    }

    private static String text(MyProfileActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void theProfileIsBoundFromTheBackend() {
        MyProfileActivity screen = open(profile("Nora"), 0);
        assertEquals("Nora", text(screen, R.id.profile_name));
        // The age is shown after a comma and a space, so 24 is displayed as ", 24".
        assertEquals(", 24", text(screen, R.id.profile_age));
        assertEquals("Female", text(screen, R.id.profile_gender));
        assertEquals("Likes hiking", text(screen, R.id.aboutme));
        // With the feedbackScore of 0 set in profile, the new badge must be visible.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.tv_new).getVisibility());
        assertEquals(screen.getString(R.string.online), text(screen, R.id.online));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.follow).getVisibility());
    }

    @Test
    public void aNonVipViewerOfAnExclusiveProfileSeesTheLock() {
        Store.User star = profile("Star");
        star.extra.put("exclusive", true);
        MyProfileActivity screen = open(star, 0);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.vip_locked).getVisibility());
        // The member section stays hidden while the lock is shown, and the lock's upgrade button
        // must lead to GoProActivity.
        assertEquals(View.GONE, screen.findViewById(R.id.rl_member).getVisibility());
        screen.findViewById(R.id.ll_locked_upgrade).performClick();
        assertEquals(GoProActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void followingThenUnfollowingChangesTheShownStateAndTheBackends() {
        Store.User idol = profile("Idol");
        MyProfileActivity screen = open(idol, 0);
        screen.findViewById(R.id.follow).performClick();
        // Each action opens a confirmation DialogFragment under its own tag. The shown state flips
        // only after the backend answers, hence the waits.
        confirm(screen, "follow_profile");
        Await.until(() -> screen.findViewById(R.id.unfollow).getVisibility() == View.VISIBLE);
        assertTrue(routes.follows(me, idol));
        assertEquals(View.GONE, screen.findViewById(R.id.follow).getVisibility());

        screen.findViewById(R.id.unfollow).performClick();
        confirm(screen, "unfollow_profile");
        Await.until(() -> screen.findViewById(R.id.follow).getVisibility() == View.VISIBLE);
        assertFalse(routes.follows(me, idol));
    }

    private static void confirm(MyProfileActivity screen, String tag) {
        // DialogFragment.show commits its fragment transaction asynchronously, so the main looper
        // is idled first; otherwise findFragmentByTag could still return null.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag(tag);
        dialog.getDialog().findViewById(R.id.dialogButtonYes).performClick();
    }

    @Test
    public void aReportWithNoReasonIsRefused() {
        MyProfileActivity screen = open(profile("Quiet"), 0);
        // The report count is taken before the attempt; an unchanged count afterwards shows
        // nothing was sent.
        int before = routes.reports.size();
        screen.findViewById(R.id.block_report_icon).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_report).performClick();
        // Runs queued main-thread work so the validation toast can be read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(screen.getString(R.string.report_validation), ShadowToast.getTextOfLatestToast());
        assertEquals(before, routes.reports.size());
    }

    @Test
    public void aReportWithAReasonReachesTheBackend() {
        Store.User rude = profile("Rude");
        MyProfileActivity screen = open(rude, 0);
        screen.findViewById(R.id.block_report_icon).performClick();
        Dialog report = ShadowDialog.getLatestDialog();
        // Choosing a reason and typing a comment updates the remaining-characters counter, which
        // must read 393 after the seven characters of "Insults".
        report.findViewById(R.id.reason_harassment_lyt).performClick();
        ((TextView) report.findViewById(R.id.custom_reason_txt)).setText("Insults");
        assertEquals(String.format(screen.getString(R.string.remaining_char), "393"),
                ((TextView) report.findViewById(R.id.reason_max_char)).getText().toString());
        report.findViewById(R.id.btn_report).performClick();
        Await.until(() -> !report.isShowing());
        // The newest report is the one just sent. It must name the reported user, the chosen
        // reason's label as shown (trimmed) and the comment.
        com.google.gson.JsonObject sent = routes.reports.get(routes.reports.size() - 1);
        assertEquals(rude.id, sent.get("about").getAsString());
        assertEquals(((TextView) report.findViewById(R.id.reason_harassment_txt)).getText().toString().trim(),
                sent.get("reason_name").getAsString());
        assertEquals("Insults", sent.get("comments").getAsString());
    }

    @Test
    public void aVideoCallWithFewerThan40CoinsShowsTheLowCoinsMessage() {
        Store.User callee = profile("Callee");
        // 39 coins is one short of 40, so the low-coins dialog must show and no call request may
        // reach the stub.
        MyProfileActivity screen = open(callee, 39);
        screen.findViewById(R.id.tv_start_video).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(backend.requests("GET", "/v1/video_calls/" + callee.id).isEmpty());
    }

    @Test
    public void aVideoCallToABusyUserOffersRecommendedPartnersWhoCanBeCalled() throws Exception {
        Store.User busy = profile("Busy");
        Store.User third = MainScreen.other(backend, "Third", "Male");
        third.coins = 100;
        // A third user calls busy first over plain HTTP, so busy is already engaged when the
        // viewer calls. The screen must then offer recommended partners, and calling the first of
        // them must send another video call request.
        HttpURLConnection call = (HttpURLConnection) new URL(backend.url() + "/v1/video_calls/" + busy.id).openConnection();
        call.setRequestProperty("userid", third.id);
        assertEquals(200, call.getResponseCode());
        MyProfileActivity screen = open(busy, 100);
        screen.findViewById(R.id.tv_start_video).performClick();
        Await.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.partner_recyclerView) != null);
        RecyclerView partners = ShadowDialog.getLatestDialog().findViewById(R.id.partner_recyclerView);
        Await.until(() -> partners.findViewHolderForAdapterPosition(0) != null);
        long before = backend.received.stream().filter(r -> r.path.startsWith("/v1/video_calls/")).count();
        partners.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.video_chat_lyt).performClick();
        Await.until(() -> backend.received.stream().filter(r -> r.path.startsWith("/v1/video_calls/")).count() > before);
    }

    @Test
    public void aViewerWhoMayNotSpendGetsTheVipUpsellForMessages() {
        MyProfileActivity screen = open(profile("Chatty"), 0);
        screen.findViewById(R.id.tv_send_message).performClick();
        // With zero coins and no free message left, sending opens the upsell dialog, whose VIP
        // button must start GoProActivity with plan_type "vip".
        ShadowDialog.getLatestDialog().findViewById(R.id.become_vip).performClick();
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(GoProActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("vip", next.getStringExtra("plan_type"));
    }

    @Test
    public void aViewerWithCoinsSendsTheMessageRequestToOutgoings() {
        Store.User friend = profile("Pal");
        MyProfileActivity screen = open(friend, 10);
        screen.findViewById(R.id.tv_send_message).performClick();
        // With 10 coins the request goes through: one outgoing request to the friend, and a type 4
        // notification in the friend's list.
        Await.until(() -> backend.requests("GET", "/v1/outgoings/" + friend.id).size() == 1);
        Await.until(() -> routes.notificationsOf(friend).stream().anyMatch(n -> n.type == 4));
        assertEquals(0, me.coins); // the message cost its 10 coins
    }

    @Test
    public void aLiveProfileIsPreviewedFor30Seconds() {
        Store.User live = profile("Live");
        live.extra.put("isLive", 1);
        // A separate engine joins the channel named after the live user's id, so the viewer's
        // preview has a host in that channel.
        RtcEngine host = RtcEngine.create(RuntimeEnvironment.getApplication(), "app", new IRtcEngineEventHandler() {
        });
        host.joinChannel(null, live.id, "", 0);
        MyProfileActivity screen = open(live, 0);
        // The viewer's engine must be in that same channel once the live profile is bound.
        RtcEngine mine = base.sdk.call.manager.CallManagerProvider.getRtcEngine(screen.getApplication());
        assertEquals(live.id, mine.getChannel());
        Await.until(() -> screen.findViewById(R.id.remote_video_view_container).getVisibility() == View.VISIBLE
                && screen.getString(R.string.live).equals(text(screen, R.id.online)));

        // Idling the main looper for 30 s of virtual time lets the preview's time limit run out.
        // After that the viewer must have left the channel and the video container must be hidden.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertNull(mine.getChannel());
        assertEquals(View.GONE, screen.findViewById(R.id.remote_video_view_container).getVisibility());
        // Takes the host out of the channel at the end of the test.
        host.leaveChannel();
    }

    @Test
    public void aProfileLeftForTheBackgroundHoldsNoChannelAndShowsEachInterestOnceOnReturn() {
        MyProfileActivity screen = open(profile("Away"), 0);
        RtcEngine mine = base.sdk.call.manager.CallManagerProvider.getRtcEngine(screen.getApplication());
        // Pausing and stopping must leave no channel joined.
        controller.pause().stop();
        assertNull(mine.getChannel());
        controller.restart().resume();
        assertNull(mine.getChannel()); // not live: no preview to join
        // After restart and resume, the two interests set in profile must still show as two chips,
        // not four from a second bind.
        assertEquals(2, ((ViewGroup) screen.findViewById(R.id.interest_chip_group)).getChildCount());
    }
}
