/*
 * Drives the app's FCM listener service under Robolectric with data-only messages and checks what
 * each message type does. For some types it checks which screen the posted notification opens and
 * with which extras; for others it checks which EventBus event is posted. Each test instance
 * subscribes to the default EventBus and collects CallDurationEvent and BundleWrapper events in
 * arrival order. The shared backend stub serves the notification image, so its fetch can be
 * asserted. The FCM_TOKEN preference shows that a new token was stored.
 */
package com.obvovex.video.livechat.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;
import com.obvovex.video.livechat.MyFcmListenerService;
import com.obvovex.video.livechat.activities.Login;
import com.obvovex.video.livechat.activities.MainActivityTabs;
import com.obvovex.video.livechat.activities.MessageTypeActivity;
import com.obvovex.video.livechat.activities.MyProfileActivity;
import com.obvovex.video.livechat.prefs.AppPreferences;
import com.obvovex.video.livechat.service.BundleWrapper;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import backend.BackendStub;
import lib.base.common.events.CallDurationEvent;

@RunWith(RobolectricTestRunner.class)
public class MyFcmListenerServiceTest {
    /**
     * Static and started once per class. BackendStub.start returns the already running instance
     * when it is called again.
     */
    private static BackendStub backend;
    private final List<Object> events = new ArrayList<>();

    @BeforeClass
    public static void startBackend() {
        backend = BackendStub.start();
    }

    @Before
    public void listen() {
        // Writes the boolean under the key "true" before each test. aLoggedOutUserIsSentToLogin
        // clears all preferences, and that empty state is what it treats as logged out.
        AppPreferences.getInstance().putBoolean("true", true);
        // Pairs with the unregister in stopListening. JUnit makes a new instance for every test,
        // and without the unregister earlier instances would stay registered and keep receiving
        // events.
        EventBus.getDefault().register(this);
    }

    @After
    public void stopListening() {
        EventBus.getDefault().unregister(this);
    }

    @Subscribe
    public void onCallDuration(CallDurationEvent event) {
        events.add(event);
    }

    @Subscribe
    public void onCallOffer(BundleWrapper event) {
        events.add(event);
    }

    private static MyFcmListenerService service() {
        // A new service is built and created for every delivery and for onNewToken.
        return Robolectric.buildService(MyFcmListenerService.class).create().get();
    }

    private static void deliver(String... keysAndValues) {
        // Builds a data-only message from the arguments, read as key, value pairs. An odd count
        // throws: with three arguments, i reaches 2 and keysAndValues[3] is out of bounds.
        RemoteMessage.Builder message = new RemoteMessage.Builder("x@fcm.googleapis.com");
        for (int i = 0; i < keysAndValues.length; i += 2) message.addData(keysAndValues[i], keysAndValues[i + 1]);
        // onMessageReceived is called directly rather than through Firebase's delivery, so the
        // assertions that follow run right after it returns.
        service().onMessageReceived(message.build());
    }

    /** The screen the last notification opens. */
    private static Intent lastNotificationTarget() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> all = shadowOf(manager).getAllNotifications();
        // Takes the newest notification the shadow manager recorded, and throws
        // IndexOutOfBoundsException if none was posted. The saved intent is the one the app
        // wrapped in the content PendingIntent.
        return shadowOf(all.get(all.size() - 1).contentIntent).getSavedIntent();
    }

    @Test
    public void aNewTokenIsStored() {
        service().onNewToken("fcm-token-7");
        assertEquals("fcm-token-7", AppPreferences.getInstance().getString("FCM_TOKEN"));
    }

    @Test
    public void aChatMessageNotifiesWithItsSenderAndImage() {
        deliver("type", "3", "userId", "u-9", "name", "Ravi", "text", "Hi there", "imageUrl", "/images/ravi.png");
        Intent target = lastNotificationTarget();
        assertEquals(MessageTypeActivity.class.getName(), target.getComponent().getClassName());
        assertEquals("u-9", target.getStringExtra("fav_user_id"));
        assertEquals("3", target.getStringExtra("fav_msg_type"));
        // The image request reached the stub at the path given in imageUrl. The check runs right
        // after delivery, so that fetch has happened by the time onMessageReceived returns.
        assertFalse(backend.requests("GET", "/images/ravi.png").isEmpty());
    }

    @Test
    public void type8PostsTheCallDurationEvent() {
        deliver("type", "8", "duration", "02:10", "coins", "40", "balance", "60");
        // The first event collected since this instance registered. A ClassCastException here
        // means some other subscribed event type came first.
        CallDurationEvent event = (CallDurationEvent) events.get(0);
        // The data keys duration, coins and balance come back under the bundle keys DURATION,
        // COINS_USED and COINS_LEFT.
        assertEquals("02:10", event.getBundle().getString("DURATION"));
        assertEquals("40", event.getBundle().getString("COINS_USED"));
        assertEquals("60", event.getBundle().getString("COINS_LEFT"));
    }

    @Test
    public void type13PostsTheCallOffer() {
        deliver("type", "13", "name", "Ravi", "userId", "u-9");
        BundleWrapper event = (BundleWrapper) events.get(0);
        // The data keys name and userId come back under the bundle keys NAME and USERID.
        assertEquals("Ravi", event.getBundle().getString("NAME"));
        assertEquals("u-9", event.getBundle().getString("USERID"));
    }

    @Test
    public void type9OpensTheSendersProfile() {
        deliver("type", "9", "userId", "u-9");
        Intent target = lastNotificationTarget();
        assertEquals(MyProfileActivity.class.getName(), target.getComponent().getClassName());
        assertEquals("u-9", target.getStringExtra("id"));
    }

    @Test
    public void type11AndNoTypeOpenTheMainScreen() {
        deliver("type", "11");
        assertEquals(MainActivityTabs.class.getName(), lastNotificationTarget().getComponent().getClassName());
        // An empty type is expected to take the same path as type 11.
        deliver("type", "");
        assertEquals(MainActivityTabs.class.getName(), lastNotificationTarget().getComponent().getClassName());
    }

    @Test
    public void aLoggedOutUserIsSentToLogin() {
        // Clearing all preferences, including the flag set in listen, is what stands for logged
        // out here.
        AppPreferences.getInstance().clear();
        deliver("type", "3", "text", "Hi");
        assertEquals(Login.class.getName(), lastNotificationTarget().getComponent().getClassName());
        // Besides sending the user to Login, nothing is posted to the bus for a logged-out user.
        assertTrue(events.isEmpty());
    }
}
