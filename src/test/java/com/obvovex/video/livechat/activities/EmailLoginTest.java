/*
 * Robolectric tests of email OTP login, against a BackendStub whose SignInRoutes records each code
 * it issues. LoginWithEmail takes the address and starts EmailVerifyOTPActivity, which asks the
 * backend to send a code. The test reads that code from SignInRoutes and types it into the OTP
 * screen. Success is shown by the stored token matching the backend user's token; the other tests
 * cover an empty address, a wrong code, an unreachable server and an address the backend refuses.
 */
package com.obvovex.video.livechat.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.obvovex.video.livechat.ApiConstants;
import com.obvovex.video.livechat.Await;
import com.obvovex.video.livechat.R;
import com.obvovex.video.livechat.prefs.AppPreferences;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.BackendStub;
import backend.SignInRoutes;

@RunWith(RobolectricTestRunner.class)
public class EmailLoginTest {
    private static BackendStub backend;
    /**
     * Keeps the issued codes; otpFor looks one up by address.
     */
    private static SignInRoutes signIn;

    @BeforeClass
    public static void startBackend() {
        backend = BackendStub.start();
        signIn = backend.group(SignInRoutes.class);
    }

    /** Enters the address on LoginWithEmail, submits, and opens the OTP screen it starts. */
    private static EmailVerifyOTPActivity requestOtp(String email) {
        LoginWithEmail entry = Robolectric.buildActivity(LoginWithEmail.class).setup().get();
        ((EditText) entry.findViewById(R.id.user_id_txt)).setText(email);
        entry.findViewById(R.id.submit).performClick();
        // The intent LoginWithEmail started carries the address, and the OTP screen is built from
        // it.
        Intent started = shadowOf(entry).getNextStartedActivity();
        return Robolectric.buildActivity(EmailVerifyOTPActivity.class, started).setup().get();
    }

    private static void enterOtp(EmailVerifyOTPActivity screen, String code) {
        String email = ((TextView) screen.findViewById(R.id.email_id_reg)).getText().toString();
        // Waits for the toast that confirms the send, so the code is typed only after the backend
        // has answered.
        Await.until(() -> ShadowToast.showedToast("OTP sent to " + email));
        ((EditText) screen.findViewById(R.id.otp_edit)).setText(code);
    }

    @Test
    public void anEmptyAddressIsRefused() {
        LoginWithEmail entry = Robolectric.buildActivity(LoginWithEmail.class).setup().get();
        entry.findViewById(R.id.submit).performClick();
        assertEquals("Invalid Email Id", ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(entry).getNextStartedActivity());
    }

    @Test
    public void theOtpSentLogsInAndTheInfoRedirectOpensProfileSetup() {
        EmailVerifyOTPActivity screen = requestOtp("mira@example.org");
        Await.until(() -> signIn.otpFor("mira@example.org") != null);
        String code = signIn.otpFor("mira@example.org");
        // The first five characters of the code leave submit disabled; the full code enables it.
        enterOtp(screen, code.substring(0, 5));
        assertFalse(screen.findViewById(R.id.btn_submit).isEnabled());
        ((EditText) screen.findViewById(R.id.otp_edit)).setText(code);
        assertTrue(screen.findViewById(R.id.btn_submit).isEnabled());
        screen.findViewById(R.id.btn_submit).performClick();
        Await.until(screen::isFinishing);
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(EditPersonalInfo.class.getName(), next.getComponent().getClassName());
        // Login stored the token the backend holds for this address.
        assertEquals(backend.store.byEmail("mira@example.org").token, AppPreferences.getInstance().getToken());
    }

    @Test
    public void anAddressWithAPlusLogsIn() {
        // The plus sign has to survive the request, so the backend records the exact address.
        EmailVerifyOTPActivity screen = requestOtp("ola+chat@example.org");
        Await.until(() -> signIn.otpFor("ola+chat@example.org") != null);
        enterOtp(screen, signIn.otpFor("ola+chat@example.org"));
        screen.findViewById(R.id.btn_submit).performClick();
        Await.until(screen::isFinishing);
        assertEquals(backend.store.byEmail("ola+chat@example.org").token, AppPreferences.getInstance().getToken());
    }

    @Test
    public void anUnreachableBackendClosesTheFetchingDialogWithAMessage() {
        String realUrl = ApiConstants.baseUrl;
        // Nothing listens on port 1 of localhost, so every request fails. The finally block
        // restores the static base URL, which later tests would otherwise inherit.
        ApiConstants.baseUrl = "http://127.0.0.1:1";
        try {
            EmailVerifyOTPActivity screen = requestOtp("sam@example.org");
            Await.until(() -> ShadowToast.showedToast(screen.getString(R.string.server)));
            // The fetching dialog is dismissed once the request fails.
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
        } finally {
            ApiConstants.baseUrl = realUrl;
        }
    }

    @Test
    public void aWrongOtpIsRefusedAndAnotherCanBeAskedFor() {
        EmailVerifyOTPActivity screen = requestOtp("noor@example.org");
        Await.until(() -> signIn.otpFor("noor@example.org") != null);
        // Picks a code that is certain to differ from the issued one.
        String wrong = signIn.otpFor("noor@example.org").equals("000000") ? "111111" : "000000";
        enterOtp(screen, wrong);
        screen.findViewById(R.id.btn_submit).performClick();
        Await.until(() -> ShadowToast.showedToast("Invalid OTP"));
        assertFalse(screen.isFinishing());
        assertEquals("", AppPreferences.getInstance().getToken());

        // Resend asks the backend again, and the toast names the address.
        screen.findViewById(R.id.btn_resend).performClick();
        Await.until(() -> ShadowToast.showedToast("OTP sent again to noor@example.org"));
    }

    @Test
    public void theBackendRefusingTheAddressShowsAnError() {
        requestOtp("not-an-address");
        Await.until(() -> "Error!".equals(ShadowToast.getTextOfLatestToast()));
        // The backend issued no code for the refused address.
        assertTrue(signIn.otps.values().stream().noneMatch(otp -> otp.email.equals("not-an-address")));
    }
}
