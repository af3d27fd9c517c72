/*
 * Covers the validation, the saved fields, the photo uploads through the camera and document
 * paths, and the mapping from interest chips to server ids. Before every test a new user is signed
 * up with an empty name and written into preferences. The assertions read that Store.User object
 * directly, because the backend updates it when the app saves. Await.until polls for every
 * asynchronous outcome, since network replies do not arrive within the click that caused them.
 */
package com.obvovex.video.livechat.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ProviderInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;

import com.google.android.material.chip.ChipGroup;
import com.obvovex.video.livechat.Await;
import com.obvovex.video.livechat.R;
import com.obvovex.video.livechat.prefs.AppPreferences;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import backend.BackendStub;
import backend.SignInRoutes;
import backend.Store;

/** The first-login profile setup: EditPersonalInfo, then InterestsSetUp, then the main screen. */
@RunWith(RobolectricTestRunner.class)
public class ProfileSetupTest {
    /**
     * Started once for the class; every test reads its store and its request log.
     */
    private static BackendStub backend;
    /**
     * A new user for each test, so saved fields from earlier tests cannot satisfy the assertions.
     */
    private Store.User user;

    @BeforeClass
    public static void startBackend() {
        backend = BackendStub.start();
    }

    @Before
    public void signIn() {
        // The empty name means the profile starts without one.
        user = backend.store.signUp("", "new@example.org", false);
        AppPreferences.getInstance().putString("KEY_MY_UID", user.id);
        AppPreferences.getInstance().putString("token", user.token);
    }

    /** EditPersonalInfo as the Info redirect opens it, with the genders loaded. */
    private EditPersonalInfo openProfileSetup() {
        // EditPersonalInfo receives the session token through the user_token extra.
        Intent intent = new Intent().putExtra("user_token", user.token);
        EditPersonalInfo screen = Robolectric.buildActivity(EditPersonalInfo.class, intent).setup().get();
        // Three spinner entries mean the genders have loaded. Selecting a gender by position
        // before that point would pick nothing.
        Await.until(() -> ((Spinner) screen.findViewById(R.id.spinner_gender)).getCount() == 3);
        return screen;
    }

    @Test
    public void aNamelessProfileIsRefusedAndAFilledOneIsSavedBeforeTheInterests() {
        EditPersonalInfo screen = openProfileSetup();
        // Tapping the birth-date row opens a dialog, which ShadowDialog exposes as the latest
        // dialog.
        screen.findViewById(R.id.dob_lyt).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        ((DatePicker) picker.findViewById(R.id.datePicker1)).updateDate(1995, 4, 7);
        picker.findViewById(R.id.dialogButtonYes).performClick();
        // The name fields are still empty at this point, so saving is refused with the
        // blank_field_validation toast.
        screen.findViewById(R.id.save_continue).performClick();
        assertEquals(screen.getString(R.string.blank_field_validation), ShadowToast.getTextOfLatestToast());

        ((EditText) screen.findViewById(R.id.user_fb_fname)).setText("Sara");
        ((EditText) screen.findViewById(R.id.user_fb_lname)).setText("Lind");
        ((Spinner) screen.findViewById(R.id.spinner_gender)).setSelection(1);
        // With a name, a last name and gender position 1 now set, the save can go through.
        screen.findViewById(R.id.save_continue).performClick();
        // The screen finishing shows that the save succeeded and the interests screen was started.
        Await.until(screen::isFinishing);
        assertEquals(InterestsSetUp.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertEquals("Sara", user.firstName);
        // Spinner position 1 is expected to be stored as "Female".
        assertEquals("Female", user.gender);
        // The stored dob uses a day-month-name-year pattern built from the picked date.
        assertEquals("07-May-1995", user.dob);
    }

    @Test
    public void aCameraPhotoIsUploadedAndShownFromTheBackend() {
        // Granting the permissions in advance keeps the camera choice from stopping at a
        // permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        EditPersonalInfo screen = openProfileSetup();
        screen.findViewById(R.id.upload_img).performClick();
        // Item 0 of the chooser dialog is the camera option. It starts an activity for result with
        // request code 1888.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals(1888, shadowOf(screen).getNextStartedActivityForResult().requestCode);

        Bitmap photo = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        // The test feeds a 4x4 bitmap back as the "data" extra by calling onActivityResult
        // directly, as a camera app would return its result.
        screen.onActivityResult(1888, Activity.RESULT_OK, new Intent().putExtra("data", photo));
        // The image field becomes non-empty once the backend has stored the upload.
        Await.until(() -> !user.image.isEmpty());
        SignInRoutes signIn = backend.group(SignInRoutes.class);
        // The last path segment of the stored image address is the key under which SignInRoutes
        // keeps the uploaded bytes.
        String name = user.image.substring(user.image.lastIndexOf('/') + 1);
        assertTrue(signIn.images.get(name).length > 0);
        // A later GET for that image name shows the screen loads the picture back from the
        // backend.
        Await.until(() -> !backend.requests("GET", "/v1/images/" + name).isEmpty());
    }

    @Test
    public void fewerThanFourInterestsAreRefusedAndMoreSendTheServersIdsAndTheOwnOnes() {
        // This screen relies on the uid and token that signIn() wrote to preferences.
        InterestsSetUp screen = Robolectric.buildActivity(InterestsSetUp.class).setup().get();
        ChipGroup chips = screen.findViewById(R.id.chip_group);
        // Ten chips mean the server's interest list has loaded.
        Await.until(() -> chips.getChildCount() == 10);
        // Three chips is one fewer than the required four, so finishing is refused with
        // toast_interest_validation.
        for (int i : new int[]{1, 3, 4}) chips.getChildAt(i).performClick();
        screen.findViewById(R.id.finish_setup).performClick();
        assertEquals(screen.getString(R.string.toast_interest_validation), ShadowToast.getTextOfLatestToast());

        EditText custom = screen.findViewById(R.id.edit_chip_value);
        custom.setText("Chess");
        // The Done action turns the typed text into an own interest.
        custom.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // Chip 7 is the fourth server chip, and the test expects its index to be unchanged after
        // the custom text is added.
        chips.getChildAt(7).performClick();
        screen.findViewById(R.id.finish_setup).performClick();
        Await.until(screen::isFinishing);
        assertEquals(MainActivityTabs.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        // Each chip sends its position plus one, so positions 1, 3, 4 and 7 become ids 2, 4, 5 and
        // 8. Own interests are sent separately as text.
        assertEquals(Arrays.asList(2, 4, 5, 8), (List<?>) user.extra.get("interests"));
        assertEquals(Arrays.asList("Chess"), (List<?>) user.extra.get("custom_interests"));
    }

    @Test
    public void aPhotoPickedFromDownloadsIsUploaded() throws Exception {
        // A real three-byte file on disk gives the picked document some content to read.
        File photo = File.createTempFile("photo", ".jpg");
        Files.write(photo.toPath(), new byte[]{1, 2, 3});
        // Registering a downloads documents provider with the shadow package manager lets
        // DocumentsContract treat the built Uri as a document Uri.
        ProviderInfo downloads = new ProviderInfo();
        downloads.authority = "com.android.providers.downloads.documents";
        downloads.packageName = "com.android.providers.downloads";
        downloads.name = "DownloadStorageProvider";
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packages.addOrUpdateProvider(downloads);
        packages.addIntentFilterForProvider(new ComponentName(downloads.packageName, downloads.name),
                new IntentFilter(DocumentsContract.PROVIDER_INTERFACE));
        EditPersonalInfo screen = openProfileSetup();
        // The document id is "raw:" followed by the temporary file's path.
        Uri picked = DocumentsContract.buildDocumentUri(downloads.authority, "raw:" + photo.getPath());
        // Request code 1889 is the code under which the test delivers a picked document.
        screen.onActivityResult(1889, Activity.RESULT_OK, new Intent().setData(picked));
        Await.until(() -> !user.image.isEmpty());
    }

    @Test
    public void aFailedOrRefusedPhotoUploadHidesTheProgressAndClaimsNoSuccess() {
        EditPersonalInfo screen = openProfileSetup();
        View progress = screen.findViewById(R.id.progress);
        // A file Uri to a missing file must end the upload attempt with the progress indicator
        // hidden.
        screen.onActivityResult(1889, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File("/no/such/photo.jpg"))));
        Await.until(() -> progress.getVisibility() == View.GONE);

        AppPreferences.getInstance().putString("KEY_MY_UID", "gone"); // a login the server no longer knows
        Bitmap photo = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        screen.onActivityResult(1888, Activity.RESULT_OK, new Intent().putExtra("data", photo));
        // Two toasts in all are expected, one for each failed attempt, and neither may be the
        // success message.
        Await.until(() -> ShadowToast.shownToastCount() == 2 && progress.getVisibility() == View.GONE);
        assertFalse(ShadowToast.showedToast(screen.getString(R.string.toast_image_uploaded_success)));
    }

    @Test
    public void choicesSurviveTheBackgroundAndOwnInterestsKeepSpacesAndAmpersands() {
        // The controller is kept so the test can move the activity through its lifecycle.
        ActivityController<InterestsSetUp> controller = Robolectric.buildActivity(InterestsSetUp.class).setup();
        InterestsSetUp screen = controller.get();
        ChipGroup chips = screen.findViewById(R.id.chip_group);
        Await.until(() -> chips.getChildCount() == 10);
        for (int i : new int[]{0, 2, 6}) chips.getChildAt(i).performClick();
        // Pausing, stopping and resuming the activity must not lose the chips already checked.
        controller.pause().stop().restart().resume();
        EditText custom = screen.findViewById(R.id.edit_chip_value);
        custom.setText("Rock & Roll");
        custom.onEditorAction(EditorInfo.IME_ACTION_DONE);
        screen.findViewById(R.id.finish_setup).performClick();
        Await.until(screen::isFinishing);
        // Positions 0, 2 and 6 become ids 1, 3 and 7. The own interest must come back exactly as
        // typed, including the spaces and the ampersand.
        assertEquals(Arrays.asList(1, 3, 7), (List<?>) user.extra.get("interests"));
        assertEquals(Arrays.asList("Rock & Roll"), (List<?>) user.extra.get("custom_interests"));
    }
}
