/*
 * Tests the login screen under Robolectric against a backend stub. Each test opens Login, accepts
 * the terms reminder and ticks the disclaimer, then taps a login button and confirms it. It then
 * waits for the screen to finish and checks which activity it started and what reached the stub's
 * store and AppPreferences. Google sign-in is driven by calling onActivityResult with request code
 * 15 and an account built from JSON. Login options arrive as sticky EventBus events, which are
 * cleared after every test.
 */
package com.obvovex.video.livechat.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.obvovex.video.livechat.ApiConstants;
import com.obvovex.video.livechat.Await;
import com.obvovex.video.livechat.R;
import com.obvovex.video.livechat.prefs.AppPreferences;
import com.obvovex.video.livechat.service.LoginOptionEvent;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowActivity;

import backend.BackendStub;
import backend.Store;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    /**
     * One stub is shared by all tests; each test either signs up its own user or looks one up by
     * token or email.
     */
    private static BackendStub backend;

    @BeforeClass
    public static void startBackend() {
        backend = BackendStub.start();
    }

    @After
    public void dropStickyOptions() {
        // Sticky events stay on the default bus between tests; without this step, one test's login
        // options would shape the buttons in the next test.
        EventBus.getDefault().removeAllStickyEvents();
    }

    /** Opens Login, accepts the terms reminder and ticks the disclaimer. */
    private static Login openLogin() {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        // The terms reminder opens during setup; Yes keeps Login open, while No closes it, as
        // refusingTheTermsReminderClosesLogin shows.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialogButtonYes).performClick();
        ((CheckBox) login.findViewById(R.id.disclaimer_checkbox)).setChecked(true);
        return login;
    }

    /** Taps a login button and says yes to the confirmation popup. */
    private static void tapAndConfirm(Activity login, int button) {
        login.findViewById(button).performClick();
        // The confirmation popup is the newest dialog once the button is tapped, so
        // getLatestDialog finds it.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialogButtonYes).performClick();
    }

    private static Intent awaitNextScreen(Activity activity) {
        ShadowActivity shadow = shadowOf(activity);
        // The redirect comes after a backend reply, so the test waits for Login to finish before
        // it reads the started intent.
        Await.until(activity::isFinishing);
        return shadow.getNextStartedActivity();
    }

    @Test
    public void aVisitorLoginIsStoredAndTheInfoRedirectOpensProfileSetup() {
        Login login = openLogin();
        tapAndConfirm(login, R.id.login_with_visitor);
        Intent next = awaitNextScreen(login);
        assertEquals(EditPersonalInfo.class.getName(), next.getComponent().getClassName());
        // Looks up the account by the token the app saved, which proves the preference holds the
        // stub's token for a guest user.
        Store.User user = backend.store.byToken(AppPreferences.getInstance().getToken());
        assertTrue(user.isGuest);
        assertEquals(user.id, AppPreferences.getInstance().getUserId());
        // The loading dialog must be dismissed by the time the redirect finishes Login.
        assertFalse(login.progressDialog.isShowing());
    }

    @Test
    public void refusingTheTermsReminderClosesLogin() {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialogButtonNo).performClick();
        assertTrue(login.isFinishing());
    }

    @Test
    public void theButtonsFollowTheStickyOptionsAndNoReferrerIsSentWithoutAStore() {
        // The four flags follow the assertions below: (false, true, false, true) gives facebook
        // hidden, google shown, email hidden and visitor shown.
        EventBus.getDefault().postSticky(new LoginOptionEvent(false, true, false, true));
        Login login = openLogin();
        assertEquals(View.GONE, login.findViewById(R.id.login_with_facebook).getVisibility());
        assertEquals(View.VISIBLE, login.findViewById(R.id.login_with_google).getVisibility());
        assertEquals(View.GONE, login.findViewById(R.id.login_with_email).getVisibility());
        assertEquals(View.VISIBLE, login.findViewById(R.id.login_with_visitor).getVisibility());
        // The stub records every request; the test expects no POST to this route while Login
        // opens.
        assertTrue(backend.requests("POST", "/v1/edrkyt").isEmpty());
    }

    @Test
    public void aGoogleAnswerLogsInAtTheBackendAndTheHomeRedirectOpensTheMainScreen() throws Exception {
        Store.User user = backend.store.signUp("Ravi", "ravi@example.org", false);
        // With gender and date of birth already on the account, the Google login is expected to go
        // to MainActivityTabs; the visitor test, by contrast, lands on EditPersonalInfo.
        user.gender = "Male";
        user.dob = "1990-04-01";
        Login login = openLogin();
        tapAndConfirm(login, R.id.login_with_google);
        ShadowActivity.IntentForResult signIn = shadowOf(login).getNextStartedActivityForResult();
        // Login asks for the sign-in screen with request code 15; signInWithGoogle sends its
        // result back with the same code.
        assertEquals(15, signIn.requestCode);

        GoogleSignInAccount account = GoogleSignInAccount.zab("{\"id\":\"g-ravi\",\"email\":\"ravi@example.org\","
                + "\"givenName\":\"Ravi\",\"familyName\":\"K\",\"obfuscatedIdentifier\":\"ravi\",\"expirationTime\":\"4102444800\",\"grantedScopes\":[]}");
        // Delivers the account directly as a RESULT_OK result for request 15, just as the sign-in
        // screen would return it.
        login.onActivityResult(15, Activity.RESULT_OK, new Intent().putExtra("googleSignInAccount", account));
        Intent next = awaitNextScreen(login);
        assertEquals(MainActivityTabs.class.getName(), next.getComponent().getClassName());
        assertEquals(user.token, AppPreferences.getInstance().getToken());
        // The backend links the Google id to the existing account under "uid:google" instead of
        // creating a new user.
        assertEquals("g-ravi", user.extra.get("uid:google"));
    }

    /** Taps Google on a fresh Login and hands it the account Google's sign-in screen returns. */
    private static Login signInWithGoogle(String id, String email, String givenName, String familyName) throws Exception {
        Login login = openLogin();
        tapAndConfirm(login, R.id.login_with_google);
        // The JSON is built by string concatenation, so values that contain a double quote or a
        // backslash would make it invalid; an apostrophe is fine.
        GoogleSignInAccount account = GoogleSignInAccount.zab("{\"id\":\"" + id + "\",\"email\":\"" + email + "\",\"givenName\":\""
                + givenName + "\",\"familyName\":\"" + familyName + "\",\"obfuscatedIdentifier\":\"" + id + "\",\"expirationTime\":\"4102444800\",\"grantedScopes\":[]}");
        login.onActivityResult(15, Activity.RESULT_OK, new Intent().putExtra("googleSignInAccount", account));
        return login;
    }

    @Test
    public void aGoogleNameWithASpaceAndAnAddressWithAPlusReachTheBackendAsTheyAre() throws Exception {
        Login login = signInWithGoogle("g-mary", "mary+chat@example.org", "Mary Ann", "O'Neil");
        awaitNextScreen(login);
        // Looking up by the exact address, plus sign included, shows that the email reached the
        // backend unchanged.
        Store.User user = backend.store.byEmail("mary+chat@example.org");
        assertEquals("Mary Ann", user.firstName);
        assertEquals(user.token, AppPreferences.getInstance().getToken());
    }

    @Test
    public void aGoogleLoginTimeoutClosesTheLoadingDialog() throws Exception {
        int realTimeout = ApiConstants.timeoutMillis;
        // A 300 ms timeout makes the app give up quickly; it is static, so finally puts the old
        // value back even when the wait fails.
        ApiConstants.timeoutMillis = 300;
        try {
            synchronized (backend.store) { // the backend answers only after the app gave up
                Login login = signInWithGoogle("g-tom", "tom@example.org", "Tom", "B");
                // Signing in happens inside the lock, so the app times out and shows the server
                // toast while the stub is still blocked.
                Await.until(() -> ShadowToast.showedToast(login.getString(R.string.server)));
            }
        } finally {
            ApiConstants.timeoutMillis = realTimeout;
        }
        // After the timeout the loading dialog must be closed, not left spinning.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
