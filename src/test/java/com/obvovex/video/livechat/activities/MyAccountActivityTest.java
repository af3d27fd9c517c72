/*
 * Exercises MyAccountActivity, the signed-in user's own profile editor, against a shared
 * BackendStub. Every test signs up a user in the stub's store, opens the screen with that user's
 * id and token, and waits for the load. It then checks editing, photo handling, logout or the
 * guest upgrade. Saved changes are read back from the same Store.User object the test holds, which
 * the tests expect the stub to change when the screen saves.
 */
package com.obvovex.video.livechat.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;

import com.obvovex.video.livechat.Await;
import com.obvovex.video.livechat.R;
import com.obvovex.video.livechat.prefs.AppPreferences;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import backend.BackendStub;
import backend.Store;

@RunWith(RobolectricTestRunner.class)
public class MyAccountActivityTest {
    private static BackendStub backend;

    @BeforeClass
    public static void startBackend() {
        backend = BackendStub.start();
    }

    /** Signs the user in and opens My account once the profile has loaded. */
    private static MyAccountActivity openMyAccount(Store.User user) {
        AppPreferences.getInstance().putString("KEY_MY_UID", user.id);
        AppPreferences.getInstance().putString("token", user.token);
        MyAccountActivity screen = Robolectric.buildActivity(MyAccountActivity.class).setup().get();
        // The screen is returned only after the progress view is gone and a dialog has been shown
        // and closed again. A null latest dialog fails the check, so the wait can't end before any
        // dialog has appeared.
        Await.until(() -> screen.findViewById(R.id.progress).getVisibility() == View.GONE
                && ShadowDialog.getLatestDialog() != null && !ShadowDialog.getLatestDialog().isShowing());
        return screen;
    }

    private static Store.User member(String name) {
        Store.User user = backend.store.signUp(name, name.toLowerCase() + "@example.org", false);
        user.lastName = "Rao";
        user.gender = "Female";
        user.dob = "12-Jan-1994";
        return user;
    }

    @Test
    public void theProfileIsShownEditedAndSavedAndItsPhotoOpensFullScreen() {
        Store.User user = member("Asha");
        MyAccountActivity screen = openMyAccount(user);
        EditText firstName = screen.findViewById(R.id.user_fb_fname);
        assertEquals("Asha", firstName.getText().toString());
        assertEquals("12-Jan-1994", ((android.widget.TextView) screen.findViewById(R.id.perinfo_dob)).getText().toString());
        // A non-guest must not be offered the Facebook upgrade.
        assertEquals(View.GONE, screen.findViewById(R.id.login_with_facebook).getVisibility());

        screen.findViewById(R.id.profile_img).performClick();
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.photo_full) != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.photo_close).performClick();

        firstName.setText("Asha Devi");
        screen.findViewById(R.id.save_profile).performClick();
        // Saving finishes the screen; only then are the edited first name and the unchanged birth
        // date checked on the store user.
        Await.until(screen::isFinishing);
        assertEquals("Asha Devi", user.firstName);
        assertEquals("12-Jan-1994", user.dob);
    }

    @Test
    public void aRemovedPhotoIsClearedAtTheBackend() {
        // Permissions are granted up front so choosing from the photo menu isn't held up by a
        // permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Store.User user = member("Chitra");
        // A non-empty image URL gives the removal something to clear.
        user.image = backend.url() + "/v1/images/none.jpg";
        MyAccountActivity screen = openMyAccount(user);
        screen.findViewById(R.id.upload_profile).performClick();
        // The third item of the photo menu must leave the stored image as an empty string.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        Await.until(() -> user.image.isEmpty());
    }

    @Test
    public void logoutClearsTheStoredLoginAndOpensLogin() {
        MyAccountActivity screen = openMyAccount(member("Bina"));
        screen.findViewById(R.id.logout_lyt).performClick();
        assertEquals("", AppPreferences.getInstance().getToken());
        assertEquals("", AppPreferences.getInstance().getUserId());
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(Login.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void aGuestIsOfferedTheFacebookUpgrade() {
        // A guest is signed up with an empty name and no email.
        Store.User guest = backend.store.signUp("", null, true);
        MyAccountActivity screen = openMyAccount(guest);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.login_with_facebook).getVisibility());
        screen.findViewById(R.id.login_with_facebook).performClick();
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(FacebookActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void aPickedPhotoThatCannotBeSentHidesTheProgress() {
        MyAccountActivity screen = openMyAccount(member("Dev"));
        // A picked file that doesn't exist is passed straight to the result handler. The upload
        // can't be sent, and the progress view must still end up hidden.
        screen.onActivityResult(1889, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File("/no/such/photo.jpg"))));
        Await.until(() -> screen.findViewById(R.id.progress).getVisibility() == View.GONE);
    }
}
