/*
 * Tests the Find tab and RandomCallActivity against the backend's call routes, together with a
 * second user whose search is made directly through RandomCallViewModel. Before each test, stored
 * searches are cleared, audio and camera permissions are granted, and two new users of opposite
 * gender are signed up. Timed behaviour is driven by advancing the main looper with idleFor; the
 * no-partner wait is 10 seconds and the missing-video wait is 5 seconds. Outcomes are read from
 * the backend's received request log, always skipping the entries that existed before the step
 * under test.
 */
package com.obvovex.video.livechat.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.obvovex.video.livechat.Await;
import com.obvovex.video.livechat.CallPeer;
import com.obvovex.video.livechat.R;
import com.obvovex.video.livechat.find.FindFragment;
import com.obvovex.video.livechat.prefs.AppPreferences;
import com.obvovex.video.livechat.viewmodel.RandomCallViewModel;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import backend.BackendStub;
import backend.CallRoutes;
import backend.Store;

/** The Find tab and the random chat, with a second stand-in user searching at the same time. */
@RunWith(RobolectricTestRunner.class)
public class RandomCallActivityTest {
    private static BackendStub backend;
    /**
     * Holds searches by call id. The backend fills in a search's channelId once that search is
     * matched.
     */
    private static CallRoutes calls;
    private Application app;
    private Store.User me;
    private Store.User them;

    @BeforeClass
    public static void startBackend() {
        backend = BackendStub.start();
        calls = backend.group(CallRoutes.class);
    }

    @Before
    public void signIn() {
        app = RuntimeEnvironment.getApplication();
        // Clearing searches keeps a search left over from an earlier test from being matched.
        calls.searches.clear();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        // The nanoTime suffix makes each sign-up unique, because the store outlives the individual
        // tests.
        me = backend.store.signUp("Maya", "maya" + System.nanoTime() + "@example.org", false);
        me.gender = "female";
        them = backend.store.signUp("Theo", "theo" + System.nanoTime() + "@example.org", false);
        them.gender = "male";
        CallPeer.signIn(me);
    }

    @Test
    public void theFindTabOffersTheGendersWithTheirCostAndStartsTheSearch() {
        // The test expects a stored gender preference of "0" to leave spinner position 2 selected.
        AppPreferences.getInstance().putString("gender", "0");
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new FindFragment()).commitNow();
        // Running the posted main-thread work lets the fragment fill its spinner before the
        // checks.
        shadowOf(Looper.getMainLooper()).idle();
        Spinner genders = host.findViewById(R.id.spinner_gender);
        assertEquals(3, genders.getCount());
        assertEquals(2, genders.getSelectedItemPosition());
        // The row view for position 0 is built through the adapter so its coin cost can be read.
        TextView cost = genders.getAdapter().getView(0, null, genders).findViewById(R.id.tv_find_coins);
        assertEquals("10", cost.getText().toString());
        host.findViewById(R.id.tv_start_call).performClick();
        Intent next = shadowOf(host).getNextStartedActivity();
        assertEquals(RandomCallActivity.class.getName(), next.getComponent().getClassName());
        // Starting the call passes the chosen gender to RandomCallActivity as the GENDER extra.
        assertEquals(0, next.getIntExtra("GENDER", -1));
    }

    private RandomCallActivity search(int gender) {
        // The GENDER extra selects which gender the activity searches for; without it the screen
        // closes, as the last test shows.
        Intent intent = new Intent(app, RandomCallActivity.class).putExtra("GENDER", gender);
        return Robolectric.buildActivity(RandomCallActivity.class, intent).setup().get();
    }

    /** They search for women, then the app (a woman) searches for men: the two are matched. */
    private String[] matchedSearch() {
        // Both users get enough coins that a gendered search is not stopped by the recharge popup.
        me.coins = 100;
        them.coins = 100;
        // KEY_MY_UID is switched to the other user so the view model searches as that user. It is
        // switched back before returning, so the activity then searches as the app's own user.
        AppPreferences.getInstance().putString("KEY_MY_UID", them.id);
        RandomCallViewModel theirs = new RandomCallViewModel();
        String[] theirSearch = new String[1];
        // observeForever is used because no lifecycle owner exists here. The one-element array
        // lets the lambda hand back the call id.
        theirs.getInitiateCall(2).observeForever(model -> theirSearch[0] = model.getCallId());
        Await.until(() -> theirSearch[0] != null);
        AppPreferences.getInstance().putString("KEY_MY_UID", me.id);
        return theirSearch;
    }

    @Test
    public void twoSearchingUsersAreMatchedAndSeeEachOther() {
        String[] theirSearch = matchedSearch();
        // Gender 1 searches for men, which matches the waiting search.
        RandomCallActivity activity = search(1);
        // A channelId on the other user's search shows the backend has paired the two searches.
        Await.until(() -> calls.searches.get(theirSearch[0]).channelId != null);
        CallPeer peer = new CallPeer(them.id);
        // The peer joins that channel as the other user, so video from both sides is present.
        peer.join(calls.searches.get(theirSearch[0]).channelId);
        FrameLayout remote = activity.findViewById(R.id.remote_video_view_container);
        // One child in the remote container means the peer's video is shown. The peer's own events
        // confirm that it saw the app join.
        Await.until(() -> remote.getChildCount() == 1 && peer.events.stream().anyMatch(e -> e.startsWith("joined by")));

        // Tapping next leaves the channel. The remote view is removed and the peer sees the app go
        // offline.
        activity.findViewById(R.id.ll_next).performClick();
        Await.until(() -> remote.getChildCount() == 0 && peer.events.stream().anyMatch(e -> e.startsWith("offline")));
    }

    @Test
    public void withNobodyToMatchTheRetryDialogSearchesAgainForAnybody() {
        me.coins = 100;
        // The log size is recorded so that only requests made after this point are searched.
        int before = backend.received.size();
        search(1);
        // the 10 s wait starts with the first poll of the search
        Await.until(() -> backend.received.stream().skip(before).anyMatch(r -> r.path.startsWith("/v1/random_calls/")));
        // Recorded after the first poll, so the retry search below is counted only when it happens
        // after the wait.
        int searched = backend.received.size();
        // Eleven seconds of looper time passes the 10-second wait that the first poll started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        Await.until(() -> ShadowDialog.getLatestDialog() != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.noPartnerProceedButton).performClick();
        // The retry must start a new search with call_type "0", meaning a search for any gender.
        Await.until(() -> backend.received.stream().skip(searched)
                .anyMatch(r -> r.path.equals("/v1/random_calls") && "0".equals(r.query.get("call_type"))));
    }

    @Test
    public void aGenderedSearchWithTooFewCoinsShowsTheRechargePopup() {
        me.coins = 0;
        search(1);
        Await.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        // The presence of dialogButtonYes identifies the dialog as the recharge popup.
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.dialogButtonYes) != null);
    }

    @Test
    public void aMatchWhoseVideoNeverShowsIsLeftForTheNextSearchAfter5Seconds() {
        String[] theirSearch = matchedSearch();
        search(1);
        // A channel on the RTC engine means the match happened and the app joined it. The peer
        // never joins, so no remote video ever arrives.
        Await.until(() -> base.sdk.call.manager.CallManagerProvider.getRtcEngine(app).getChannel() != null);
        int before = backend.received.size();
        // After 5 seconds without the match's video, the activity must start a new search.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        Await.until(() -> backend.received.stream().skip(before).anyMatch(r -> r.path.equals("/v1/random_calls")));
    }

    @Test
    public void leavingWithinFiveSecondsOfAMatchStartsNoNewSearch() throws InterruptedException {
        matchedSearch();
        ActivityController<RandomCallActivity> screen = Robolectric.buildActivity(RandomCallActivity.class,
                new Intent(app, RandomCallActivity.class).putExtra("GENDER", 1)).setup();
        Await.until(() -> base.sdk.call.manager.CallManagerProvider.getRtcEngine(app).getChannel() != null);
        // The activity is destroyed before the 5-second wait has run out.
        screen.pause().stop().destroy();
        int before = backend.received.size();
        // Advancing the looper lets the 5-second wait expire; a destroyed activity must not react
        // to it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // The real sleep gives background network threads time to send a request, so noneMatch is
        // not passing simply because nothing has run yet.
        Thread.sleep(1000);
        assertTrue(backend.received.stream().skip(before).noneMatch(r -> r.path.equals("/v1/random_calls")));
    }

    @Test
    public void withoutAGenderTheScreenClosesWithoutSearching() {
        int before = backend.received.size();
        // Built without a GENDER extra, the activity must already be finishing once setup returns.
        RandomCallActivity activity = Robolectric.buildActivity(RandomCallActivity.class).setup().get();
        assertTrue(activity.isFinishing());
        // Running all posted work ensures that any queued search would have reached the log before
        // the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(backend.received.stream().skip(before).noneMatch(r -> r.path.startsWith("/v1/random_calls")));
    }
}
