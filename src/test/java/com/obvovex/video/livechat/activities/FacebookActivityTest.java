/*
 * Robolectric tests of the Facebook sign-in screen that skip the real SDK login. answerGraph gives
 * the test package a signature, builds FacebookActivity and checks that it launched the SDK's
 * login for a result. It then calls onUserInfoLoaded on the screen's anonymous FacebookCallback by
 * reflection, passing a hand-made Graph /me JSON. The screen then logs in at the shared
 * BackendStub, and the tests check the backend's user record, the stored token and the next
 * screen.
 */
package com.obvovex.video.livechat.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.Signature;

import com.facebook.FacebookCallback;
import com.facebook.GraphResponse;
import com.obvovex.video.livechat.Await;
import com.obvovex.video.livechat.prefs.AppPreferences;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;

import backend.BackendStub;
import backend.Store;

@RunWith(RobolectricTestRunner.class)
public class FacebookActivityTest {
    private static BackendStub backend;

    @BeforeClass
    public static void startBackend() {
        backend = BackendStub.start();
    }

    /**
     * A guest (as MainActivityTabs stores one) signs in with Facebook: the screen hands over to
     * the SDK's login; the SDK's Graph /me answer then logs in at the backend, which upgrades the
     * guest, and the Info redirect opens profile setup with the Facebook names.
     */
    @Test
    public void theGraphAnswerLogsTheGuestInAndTheInfoRedirectOpensProfileSetup() throws Exception {
        // A guest with an empty first name and no email. The three preference writes store the
        // guest's id, token and the flag under the key "false", which the screen reads to know it
        // is upgrading this guest.
        Store.User guest = backend.store.signUp("", null, true);
        AppPreferences.getInstance().putString("KEY_MY_UID", guest.id);
        AppPreferences.getInstance().putString("token", guest.token);
        AppPreferences.getInstance().putBoolean("false", true);
        FacebookActivity screen = answerGraph(new JSONObject().put("id", "fb-77").put("first_name", "Lena")
                .put("last_name", "Ortiz").put("email", "lena@example.org"));
        Await.until(screen::isFinishing);
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(EditPersonalInfo.class.getName(), next.getComponent().getClassName());
        assertEquals("Lena", next.getStringExtra("Fname"));
        // The store returns its live record, so the upgrade shows on the same object.
        assertFalse(guest.isGuest);
        assertEquals("lena@example.org", guest.email);
        assertEquals(guest.token, AppPreferences.getInstance().getToken());
    }

    /** Opens the screen, which hands over to the SDK's login, and gives its callback the Graph /me answer. */
    private static FacebookActivity answerGraph(JSONObject me) throws Exception {
        // an installed app is signed (the screen hashes its signatures); the test host's is not
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo(
                RuntimeEnvironment.getApplication().getPackageName()).signatures = new Signature[]{new Signature("0a0b")};
        FacebookActivity screen = Robolectric.buildActivity(FacebookActivity.class).setup().get();
        Intent sdkLogin = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(com.facebook.FacebookActivity.class.getName(), sdkLogin.getComponent().getClassName());

        // the FacebookCallback the screen registers; its Graph /me callback receives the fields
        Class<?> callbackClass = Class.forName(FacebookActivity.class.getName() + "$1");
        assertTrue(FacebookCallback.class.isAssignableFrom(callbackClass));
        // An anonymous inner class's constructor takes the enclosing instance, here the screen.
        Object callback = callbackClass.getDeclaredConstructor(FacebookActivity.class).newInstance(screen);
        Method graphAnswer = callbackClass.getDeclaredMethod("onUserInfoLoaded", JSONObject.class, GraphResponse.class);
        graphAnswer.setAccessible(true);
        // Only the JSON is supplied; the GraphResponse argument is null.
        graphAnswer.invoke(callback, me, null);
        return screen;
    }

    @Test
    public void aNameOfSeveralWordsReachesTheBackendWhole() throws Exception {
        // A first name and a last name of several words each, which must reach the backend
        // unsplit.
        FacebookActivity screen = answerGraph(new JSONObject().put("id", "fb-88").put("first_name", "Anne Marie")
                .put("last_name", "de la Cruz").put("email", "anne@example.org"));
        Await.until(screen::isFinishing);
        Store.User user = backend.store.byEmail("anne@example.org");
        assertEquals("Anne Marie", user.firstName);
        assertEquals("de la Cruz", user.lastName);
    }
}
