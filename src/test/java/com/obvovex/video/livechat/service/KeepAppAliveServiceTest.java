/*
 * Enqueues StartVideoCallServiceWork and drains the service starts the application recorded until
 * KeepAppAliveService appears. That service is then run with the captured intent, and its
 * foreground notification is inspected. The notification's content intent opens WelcomeActivity.
 * Its first action's intent, sent back to the same running service, stops the service, sets the
 * stop-requested flag and leaves the unique work finished.
 */
package com.obvovex.video.livechat.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.obvovex.video.livechat.Await;
import com.obvovex.video.livechat.activities.WelcomeActivity;
import com.obvovex.video.livechat.work.StartVideoCallServiceWork;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;

/** The work the main screen runs starts the call listener and the keep-alive notification. */
@RunWith(RobolectricTestRunner.class)
public class KeepAppAliveServiceTest {
    @Test
    public void theWorkStartsBothServicesAndTheStopActionEndsTheKeepAlive() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        StartVideoCallServiceWork.Companion.start(app);
        List<String> started = new ArrayList<>();
        // A one-element array, because the lambda can only capture effectively final locals but
        // must hand the found intent back.
        Intent[] keepAlive = new Intent[1];
        Await.until(() -> {
            Intent next;
            // getNextStartedService removes each recorded start as it returns it, so every intent
            // is added to started once across repeated polls.
            while ((next = shadowOf(app).getNextStartedService()) != null) {
                started.add(next.getComponent().getClassName());
                if (next.getComponent().getClassName().equals(KeepAppAliveService.class.getName())) keepAlive[0] = next;
            }
            return keepAlive[0] != null;
        });
        // The call listener's start may have been recorded before or after the keep-alive one, so
        // the whole drained list is searched.
        assertTrue(started.contains(CallEventListenerService.class.getName()));

        // create and then startCommand with start id 1 runs the service as for a first start. The
        // foreground notification is read after this.
        ServiceController<KeepAppAliveService> service = Robolectric.buildService(KeepAppAliveService.class, keepAlive[0]).create().startCommand(0, 1);
        Notification shown = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals(WelcomeActivity.class.getName(),
                shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
        Intent stop = shadowOf(shown.actions[0].actionIntent).getSavedIntent();

        // Reusing the same controller with the stop intent and start id 2 delivers a second start
        // to the running instance instead of building a new one.
        service.withIntent(stop).startCommand(0, 2);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertTrue(KeepAppAliveService.Companion.isStopRequested());
        // Every work entry under the unique name must be in a finished state: succeeded, failed or
        // cancelled.
        for (WorkInfo info : WorkManager.getInstance(app).getWorkInfosForUniqueWork(StartVideoCallServiceWork.WORK_NAME).get()) {
            assertTrue(info.getState().isFinished());
        }
    }
}
