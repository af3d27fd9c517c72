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

import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.obvovex.video.livechat.Await;
import com.obvovex.video.livechat.CallPeer;
import com.obvovex.video.livechat.R;
import com.obvovex.video.livechat.viewmodel.VideoCallViewModel;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import backend.BackendStub;
import backend.CallRoutes;
import backend.Store;

/** The call offer popup and the recommended partners popup: both start a call through the backend. */
@RunWith(RobolectricTestRunner.class)
public class CallOfferTest {
    private static BackendStub backend;
    private static CallRoutes calls;
    private Application app;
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
        me = backend.store.signUp("Maya", "maya" + System.nanoTime() + "@example.org", false);
        me.coins = 100;
        them = backend.store.signUp("Theo", "theo" + System.nanoTime() + "@example.org", false);
        CallPeer.signIn(me);
        peer = new CallPeer(them.id);
    }

    private CallDistributionActivity offer() {
        Intent intent = new Intent(app, CallDistributionActivity.class)
                .putExtra("NAME", "Theo").putExtra("USERID", them.id).putExtra("MESSAGE", "Theo is free");
        return Robolectric.buildActivity(CallDistributionActivity.class, intent).setup().get();
    }

    @Test
    public void acceptingTheOfferStartsTheCall() {
        offer().findViewById(R.id.cancelButton).performClick();
        Await.until(() -> peer.invitation != null);
        assertEquals("call_" + lastCallId(), peer.invitation.getChannelId());
    }

    @Test
    public void closingTheOfferSendsNothing() {
        int before = backend.received.size();
        CallDistributionActivity activity = offer();
        activity.findViewById(R.id.closeButton).performClick();
        assertTrue(activity.isFinishing());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(backend.received.stream().skip(before).noneMatch(r -> r.path.startsWith("/v1/video_calls")));
    }

    private static String lastCallId() {
        String last = null;
        for (String id : calls.calls.keySet()) last = id;
        return last;
    }

    /** The popup of partners the backend recommended, with [partner] in it. */
    private NoPartnerAvailableActivity recommend(Store.User partner) {
        JsonObject data = new JsonObject();
        data.addProperty("message", "Nobody is free");
        JsonArray recommended = new JsonArray();
        JsonObject one = new JsonObject();
        one.addProperty("userId", partner.id);
        recommended.add(one);
        data.add("recommended", recommended);
        Intent intent = new Intent(app, NoPartnerAvailableActivity.class).putExtra("NO_PARTNER_DATA", data.toString());
        NoPartnerAvailableActivity activity = Robolectric.buildActivity(NoPartnerAvailableActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        return activity;
    }

    private static View partnerRow() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        RecyclerView list = dialog.findViewById(R.id.partner_recyclerView);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 1000);
        return list.getChildAt(0);
    }

    @Test
    public void callingARecommendedPartnerInvitesThem() {
        recommend(them);
        partnerRow().findViewById(R.id.video_chat_lyt).performClick();
        Await.until(() -> peer.invitation != null);
    }

    @Test
    public void aRecommendedPartnerWhoIsBusyOrUnaffordableIsReported() {
        NoPartnerAvailableActivity activity = recommend(me);
        VideoCallViewModel viewModel = new ViewModelProvider(activity).get(VideoCallViewModel.class);
        partnerRow().findViewById(R.id.video_chat_lyt).performClick();
        Await.until(() -> Boolean.TRUE.equals(viewModel.getErrorLiveData().getValue()));

        me.coins = 0;
        com.obvovex.video.livechat.prefs.AppPreferences.getInstance().putString("user_type", "1");
        activity = recommend(them);
        VideoCallViewModel second = new ViewModelProvider(activity).get(VideoCallViewModel.class);
        partnerRow().findViewById(R.id.video_chat_lyt).performClick();
        Await.until(() -> Integer.valueOf(1).equals(second.getStatusLiveData().getValue()));
        assertFalse(peer.events.contains("invited"));
    }

    @Test
    public void tappingAPartnersPhotoOpensTheirProfile() {
        recommend(them);
        partnerRow().findViewById(R.id.chat_partner_img).performClick();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(MyProfileActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(them.id, next.getStringExtra("id"));
    }
}
