/*
 * Drives MessageTypeActivity, the detail screen for one Messages-tab entry, through each entry
 * type against an in-process BackendStub. Results are checked at the stub's routes and request
 * log, or in the next started activity. Each test creates fresh users in the shared store and
 * signs in as one through AppPreferences with actAs. It then builds the screen with open, or with
 * its own Intent, and clicks its buttons. Backend effects arrive on other threads, so the tests
 * poll with Await.until instead of asserting right after a click.
 */
package com.obvovex.video.livechat.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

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

import java.net.HttpURLConnection;
import java.net.URL;

import backend.BackendStub;
import backend.DiscoverRoutes;
import backend.Store;

@RunWith(RobolectricTestRunner.class)
public class MessageTypeActivityTest {
    /**
     * Started once in startBackend and shared by every test in the class, so users created by one
     * test stay in its store for the later ones.
     */
    private static BackendStub backend;
    /**
     * Route group used to read friend requests and notifications straight from the stub's state.
     */
    private static DiscoverRoutes routes;

    @BeforeClass
    public static void startBackend() {
        backend = BackendStub.start();
        routes = backend.group(DiscoverRoutes.class);
    }

    /** Signs in as that user (with the coins home would have stored). */
    private static void actAs(Store.User user) {
        // Only the id and the coin balance are written, so the screen sees a signed-in viewer with
        // exactly the coins set on the Store.User; the balance is stored as a string.
        AppPreferences.getInstance().putString("KEY_MY_UID", user.id);
        AppPreferences.getInstance().putString("coin", String.valueOf(user.coins));
    }

    /** The detail screen of an entry of that type from that user, as the Messages tab opens it. */
    private static MessageTypeActivity open(String type, String fromId, String incomingId) {
        // The extras carry the sender name, sender id, entry type and incoming id; incomingId may
        // be null for types that don't use it. setup() runs create, start and resume, so the
        // returned screen is already laid out.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MessageTypeActivity.class)
                .putExtra("fav_name", "Sender").putExtra("fav_user_id", fromId)
                .putExtra("fav_msg_type", type).putExtra("fav_incoming_id", incomingId);
        return Robolectric.buildActivity(MessageTypeActivity.class, intent).setup().get();
    }

    private static Store.User user(String name, int coins) {
        // The coins are set on the store user after it is created, so the stub works with this
        // value; actAs must run afterwards to mirror it on the device.
        Store.User user = MainScreen.other(backend, name, "Female");
        user.coins = coins;
        return user;
    }

    @Test
    public void aFollowEntrySendsAFriendRequestThatTheOtherAcceptsFromTheirEntry() {
        Store.User me = user("Asker", 0);
        Store.User friend = user("Friend", 0);
        actAs(me);
        // As me, on a type "3" entry from friend, the positive button must leave a pending request
        // from me to friend. As friend, on a type "2" entry from me, accepting also needs the
        // confirm dialog's yes button before the request turns to accept.
        MessageTypeActivity follow = open("3", friend.id, null);
        follow.findViewById(R.id.positive_lyt).performClick();
        Await.until(() -> "pending".equals(routes.friendRequest(me, friend)));

        actAs(friend);
        MessageTypeActivity request = open("2", me.id, null);
        request.findViewById(R.id.positive_lyt).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialogButtonYes).performClick();
        Await.until(() -> "accept".equals(routes.friendRequest(me, friend)));
    }

    @Test
    public void theVideoCallButtonReachesVideoCallsAndABusyPartnerShowsRecommendedOnes() {
        Store.User me = user("Caller", 100);
        Store.User other = user("Partner", 0);
        actAs(me);
        // The sender id is a literal rather than a store user, and the final check allows exactly
        // one call request to it. The new call from the partner grid therefore has to go to a
        // different path.
        MessageTypeActivity detail = open("5", "404404", null);
        detail.findViewById(R.id.positive_lyt).performClick();
        Await.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog partners = ShadowDialog.getLatestDialog();
        RecyclerView grid = partners.findViewById(R.id.partner_recyclerView);
        Await.until(() -> grid.findViewHolderForAdapterPosition(0) != null);
        // Counting every /v1/video_calls/ request before the grid click lets the wait below catch
        // the new one, whatever id it targets.
        long before = backend.received.stream().filter(r -> r.path.startsWith("/v1/video_calls/")).count();
        grid.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.video_chat_lyt).performClick();
        Await.until(() -> backend.received.stream().filter(r -> r.path.startsWith("/v1/video_calls/")).count() > before);
        assertEquals(1, backend.requests("GET", "/v1/video_calls/404404").size());
    }

    @Test
    public void theCallStatusOfANonPayingUserOffersTheSubscription() {
        Store.User me = user("Watcher", 0);
        // With zero coins and these messages already sent, the reply to the outgoing request must
        // bring up the subscription offer. Its yes button must start GoProActivity and finish the
        // detail screen.
        me.extra.put("messagesSent", 5); // no free message left
        Store.User other = user("Caller", 0);
        actAs(me);
        MessageTypeActivity detail = open("7", other.id, null);
        detail.findViewById(R.id.positive_lyt).performClick();
        Await.until(() -> backend.requests("GET", "/v1/outgoings/" + other.id).size() == 1 && ShadowDialog.getLatestDialog() != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialogButtonYes).performClick();
        assertEquals(GoProActivity.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
        assertTrue(detail.isFinishing());
    }

    @Test
    public void aMessageRequestEntryOpensTheRequestAtIncomings() throws Exception {
        Store.User me = user("Host", 5);
        Store.User sender = user("Writer", 5);
        // The sender writes to me over plain HTTP, with the sender's id in the userid header. The
        // stub then holds a real incoming request and a notification, whose incomingId the screen
        // is opened with.
        HttpURLConnection send = (HttpURLConnection) new URL(backend.url() + "/v1/outgoings/" + me.id).openConnection();
        send.setRequestProperty("userid", sender.id);
        assertEquals(200, send.getResponseCode());
        String incomingId = routes.notificationsOf(me).get(0).incomingId;
        actAs(me);
        AppPreferences.getInstance().putBoolean("false", true);
        MessageTypeActivity detail = open("4", sender.id, incomingId);
        // This entry type acts through the misc button, which must fetch that incoming exactly
        // once.
        detail.findViewById(R.id.misc_lyt).performClick();
        Await.until(() -> backend.requests("GET", "/v1/incomings/" + incomingId).size() == 1);
    }

    @Test
    public void findWhoRevealsTheViewer() {
        Store.User me = user("Viewed", 5);
        Store.User viewer = user("Looker", 0);
        actAs(me);
        MessageTypeActivity detail = open("6", viewer.id, null);
        // The positive button must load the viewer's profile once and replace the shown sender
        // name with the viewer's real name.
        detail.findViewById(R.id.positive_lyt).performClick();
        TextView name = detail.findViewById(R.id.msg_name);
        Await.until(() -> "Looker".contentEquals(name.getText()));
        assertEquals(1, backend.requests("GET", "/v1/user_profiles/" + viewer.id).size());
    }

    @Test
    public void aCallSummaryEntryShowsItsFigures() {
        actAs(user("Summed", 0));
        // A type "8" entry takes its figures from the duration, coins and balance extras and needs
        // no sender; they must appear verbatim in one sentence.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MessageTypeActivity.class)
                .putExtra("fav_msg_type", "8").putExtra("fav_msg_txt", "call").putExtra("duration", "120")
                .putExtra("coins", "40").putExtra("balance", "360");
        MessageTypeActivity detail = Robolectric.buildActivity(MessageTypeActivity.class, intent).setup().get();
        assertEquals("Call duration: 120, Coins used: 40, Coins balance: 360",
                ((TextView) detail.findViewById(R.id.msg_txt)).getText().toString());
    }

    @Test
    public void anEntryWithTextButNoTypeShowsTheTextAndItsAvatarOpensTheProfile() {
        Store.User sender = user("Texter", 0);
        actAs(user("Reading", 0));
        // No fav_msg_type extra is given, so the screen must show fav_msg_txt as it is.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MessageTypeActivity.class)
                .putExtra("fav_name", "Texter").putExtra("fav_user_id", sender.id).putExtra("fav_msg_txt", "Hello there");
        MessageTypeActivity detail = Robolectric.buildActivity(MessageTypeActivity.class, intent).setup().get();
        assertEquals("Hello there", ((TextView) detail.findViewById(R.id.msg_txt)).getText().toString());
        detail.findViewById(R.id.msg_img).performClick();
        assertEquals(MyProfileActivity.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aReplyThatComesAfterTheScreenIsLeftIsDropped() throws Exception {
        Store.User me = user("Leaver", 0);
        me.extra.put("messagesSent", 5); // the reply would offer the subscription
        Store.User other = user("Caller", 0);
        actAs(me);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MessageTypeActivity.class)
                .putExtra("fav_name", "Caller").putExtra("fav_user_id", other.id).putExtra("fav_msg_type", "7");
        // The controller is kept so the screen can be torn down while the outgoing request is
        // still waiting for its answer.
        ActivityController<MessageTypeActivity> screen = Robolectric.buildActivity(MessageTypeActivity.class, intent).setup();
        screen.get().findViewById(R.id.positive_lyt).performClick();
        while (backend.requests("GET", "/v1/outgoings/" + other.id).isEmpty()) Thread.sleep(20);
        // Destroyed after the request has reached the stub but before its reply is handled.
        screen.pause().stop().destroy();
        // About a second of real time, with the main looper idled every 20 ms, gives a late reply
        // every chance to post its callback; no dialog may appear from it.
        for (int i = 0; i < 50; i++) {
            Thread.sleep(20);
            shadowOf(android.os.Looper.getMainLooper()).idle();
        }
        assertNull(ShadowDialog.getLatestDialog());
    }
}
