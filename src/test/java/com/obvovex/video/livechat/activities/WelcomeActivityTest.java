/*
 * Tests how WelcomeActivity routes on startup, given the stored login and the backend's start
 * reply. The backend.start fields set the minimum app version and the Google login flag.
 * launchAndRoute waits until the activity either finishes after routing or shows a dialog, then
 * returns the intent it started, if any. The @After hook resets those fields and clears sticky
 * events, so later tests see the defaults.
 */
package com.obvovex.video.livechat.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.obvovex.video.livechat.Await;
import com.obvovex.video.livechat.prefs.AppPreferences;
import com.obvovex.video.livechat.service.LoginOptionEvent;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import backend.BackendStub;

@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {
    private static BackendStub backend;

    @BeforeClass
    public static void startBackend() {
        backend = BackendStub.start();
    }

    @After
    public void resetBackend() {
        // The defaults are restored so a changed minimum version or login flag does not carry into
        // the next test.
        backend.start.minAppVersion = 0;
        backend.start.googleLogin = true;
        // The LoginOptionEvent is sticky, so without this it would survive into the next test.
        EventBus.getDefault().removeAllStickyEvents();
    }

    private Intent launchAndRoute() {
        ActivityController<WelcomeActivity> controller = Robolectric.buildActivity(WelcomeActivity.class).setup();
        // Finishing and showing a dialog are the two end states of startup, and the test waits for
        // either one.
        Await.until(() -> controller.get().isFinishing() || ShadowDialog.getLatestDialog() != null);
        // The result is null when no activity was started, as happens when the update dialog is
        // shown.
        return shadowOf(controller.get()).getNextStartedActivity();
    }

    @Test
    public void withNoStoredLoginTheStartOpensLogin() {
        Intent next = launchAndRoute();
        assertEquals(Login.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void withAStoredLoginTheStartOpensTheMainScreen() {
        String userId = backend.store.signUp("Asha", "asha@example.org", false).id;
        AppPreferences.getInstance().putString("KEY_MY_UID", userId);
        // A user id the backend knows, together with a token, counts as a stored login.
        AppPreferences.getInstance().putString("token", "token-of-asha");
        Intent next = launchAndRoute();
        assertEquals(MainActivityTabs.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void theReplysLoginFlagsArePostedAsAStickyEvent() {
        // The sticky event's flags come from the reply, so turning off Google login must show up
        // as isGoogleVisible() returning false.
        backend.start.googleLogin = false;
        launchAndRoute();
        LoginOptionEvent event = EventBus.getDefault().getStickyEvent(LoginOptionEvent.class);
        assertTrue(event.isFacebookVisible());
        assertFalse(event.isGoogleVisible());
        assertTrue(event.isEmailVisible());
        assertTrue(event.isVisitorVisible());
    }

    @Test
    public void aLoginTheBackendNoLongerKnowsIsDroppedAndLoginOpens() {
        AppPreferences.getInstance().putString("KEY_MY_UID", "gone-user");
        AppPreferences.getInstance().putString("token", "stale-token");
        Intent next = launchAndRoute();
        assertEquals(Login.class.getName(), next.getComponent().getClassName());
        // An unknown user id makes the app clear the stored login; the token is expected to become
        // an empty string.
        assertEquals("", AppPreferences.getInstance().getToken());
    }

    @Test
    public void anOutdatedAppIsHeldAtTheUpdateDialog() {
        // The test expects a minimum of 11 to be above this build's version, so the app stops at
        // the update dialog.
        backend.start.minAppVersion = 11;
        Intent next = launchAndRoute();
        assertNull(next);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
