/*
 * Opens notification entries through NotificationsServices and checks the results against the
 * backend stub. Each open must lead to exactly one PATCH marking the entry read, and to a
 * broadcast with action app.ObvoVex.Services and output_status 0. Opening a second entry then
 * checks how many live Volley NetworkDispatcher threads were added. The threads are counted from
 * all live threads in the JVM.
 */
package com.obvovex.video.livechat.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.android.volley.NetworkDispatcher;
import com.obvovex.video.livechat.ApiConstants;
import com.obvovex.video.livechat.Await;
import com.obvovex.video.livechat.prefs.AppPreferences;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import backend.BackendStub;
import backend.DiscoverRoutes;
import backend.Store;

@RunWith(RobolectricTestRunner.class)
public class NotificationsServicesTest {
    private static BackendStub backend;

    @BeforeClass
    public static void startBackend() {
        backend = BackendStub.start();
    }

    @Test
    public void openingAnEntryMarksItReadAtTheBackendAndBroadcastsTheReply() {
        Store.User me = backend.store.signUp("Mira", "mira@example.org", false);
        Store.User other = backend.store.signUp("Ravi", "ravi@example.org", false);
        AppPreferences.getInstance().putString("KEY_MY_UID", me.id);
        DiscoverRoutes.Notification entry = backend.group(DiscoverRoutes.class)
                .addNotification(me, other, 2, "Ravi sent you a friend request", null);

        // Counted before the first open, so dispatcher threads left alive by earlier tests are
        // excluded from the difference.
        long dispatchers = networkDispatchers();
        open(entry);
        // The request is sent on Volley's threads, not inside onStartCommand, so the read flag and
        // the broadcast are both polled for.
        Await.until(() -> entry.isRead);
        Await.until(() -> !shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().isEmpty());
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // Takes the newest broadcast the shadow application recorded.
        Intent reply = sent.get(sent.size() - 1);
        assertEquals("app.ObvoVex.Services", reply.getAction());
        assertEquals("0", reply.getStringExtra("output_status"));
        // Exactly one PATCH for this entry's id, so the mark-read request was sent once.
        assertTrue(backend.requests("PATCH", "/v1/notifications/" + entry.id).size() == 1);

        // A second entry goes through the same request queue: no new dispatcher threads.
        DiscoverRoutes.Notification second = backend.group(DiscoverRoutes.class)
                .addNotification(me, other, 2, "Ravi liked your photo", null);
        open(second);
        Await.until(() -> second.isRead);
        // Volley's default RequestQueue runs four dispatcher threads. One queue for both opens
        // adds at most 4, while a new queue for each open would add 8.
        assertTrue(networkDispatchers() - dispatchers <= 4);
    }

    private static void open(DiscoverRoutes.Notification entry) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NotificationsServices.class)
                .putExtra("notificationid", String.valueOf(entry.id))
                .putExtra("url", ApiConstants.notificationsListUrl);
        // create runs onCreate. onStartCommand is then called directly with the same intent and
        // start id 1.
        NotificationsServices service = Robolectric.buildService(NotificationsServices.class, intent).create().get();
        service.onStartCommand(intent, 0, 1);
    }

    private static long networkDispatchers() {
        // Counts live threads that are Volley NetworkDispatchers, across the whole JVM.
        return Thread.getAllStackTraces().keySet().stream()
                .filter(thread -> thread instanceof NetworkDispatcher && thread.isAlive()).count();
    }
}
