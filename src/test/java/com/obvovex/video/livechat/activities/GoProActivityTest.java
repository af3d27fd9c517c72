/*
 * Tests the upgrade screen under Robolectric against an in-process backend stub. Each test signs
 * up a fresh user and writes their id, token and currency into AppPreferences, then opens the
 * screen on a tab. It then follows the taps through the payment-mode picker, the web payment page,
 * the polling screen and the result screen. The stub and its PaymentRoutes are static and shared
 * by every test, so the one routing flag a test changes is put back after each test. Assertions
 * check both the views and the Store user the stub updates, including coins and purchase totals.
 */
package com.obvovex.video.livechat.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import org.robolectric.RuntimeEnvironment;

import com.facebook.appevents.AppEventsLogger;
import com.obvovex.video.livechat.Await;
import com.obvovex.video.livechat.R;
import com.obvovex.video.livechat.payment2.PaymentOptionsFragment;
import com.obvovex.video.livechat.prefs.AppPreferences;
import com.obvovex.video.livechat.util.AppUtils;
import com.obvovex.video.livechat.util.GoProExtras;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import backend.BackendStub;
import backend.PaymentRoutes;
import backend.Store;

@RunWith(RobolectricTestRunner.class)
public class GoProActivityTest {
    /**
     * Started once for the whole class, so every test shares one stub and one store; each test
     * signs up its own user so their data never overlaps.
     */
    private static BackendStub backend;
    /**
     * The stub's payment routes: tests turn paymentLinks off to take the store path, and call
     * markPaid to settle a receipt.
     */
    private static PaymentRoutes payments;
    /**
     * The stub's own record for this test's user, so assertions read coins and extra fields
     * straight from what the backend stored.
     */
    private Store.User user;

    @BeforeClass
    public static void startBackend() {
        backend = BackendStub.start();
        payments = backend.group(PaymentRoutes.class);
        AppEventsLogger.setFlushBehavior(AppEventsLogger.FlushBehavior.EXPLICIT_ONLY); // paid purchases are logged, never sent
    }

    @Before
    public void signIn() {
        // System.nanoTime makes the email unique across tests that share one store; false is the
        // guest flag, as MainActivityTabsTest's signIn passes it.
        user = backend.store.signUp("Ravi", "ravi" + System.nanoTime() + "@example.org", false);
        // The app reads identity from these keys, so they must be written before any activity
        // starts and sends requests.
        AppPreferences.getInstance().putString("KEY_MY_UID", user.id);
        AppPreferences.getInstance().putString("token", user.token);
        AppPreferences.getInstance().putString("currency", "INR");
    }

    @After
    public void reset() {
        // theStorePathEndsUnpaidWithNothingCredited switches links off; because payments is
        // static, the flag would otherwise stay false for whichever test runs next.
        payments.paymentLinks = true;
    }

    /**
     * Puts the tab into the intent and drives the activity from create through resume until
     * visible, returning the live instance.
     */
    private static GoProActivity open(String tab) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GoProActivity.class)
                .putExtra(GoProExtras.EXTRA_TAB, tab);
        return Robolectric.buildActivity(GoProActivity.class, intent).setup().get();
    }

    /** Opens the coins tab and taps the first coin pack. */
    private static GoProActivity pickFirstCoinPack() {
        GoProActivity activity = open(GoProExtras.TAB_COINS);
        RecyclerView grid = activity.findViewById(R.id.recyclerView);
        // Waits for the four coin packs the stub serves to be bound; clicking earlier would find
        // no child at index 0.
        Await.until(() -> grid.getChildCount() == 4);
        grid.getChildAt(0).findViewById(R.id.coin_card).performClick();
        // Runs the main-looper work the click posted, so the payment-mode fragment is attached
        // before callers look it up by tag.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Picks the first coin pack, pays by the given pay type and returns the payment page opened. */
    static Intent payBy(String paytype) {
        GoProActivity activity = pickFirstCoinPack();
        PaymentOptionsFragment picker = (PaymentOptionsFragment) activity.getSupportFragmentManager().findFragmentByTag("Payment Modes");
        RecyclerView options = picker.requireView().findViewById(R.id.rv_payment_options);
        // Maps pay types to picker rows: "upi" gives 1, "paytm" gives 2 and anything else gives 3.
        // For example, payBy("card") taps row 3 of the four rows, and row 0 is never chosen here.
        int index = paytype.equals("upi") ? 1 : paytype.equals("paytm") ? 2 : 3;
        options.getChildAt(index).findViewById(R.id.cl_payment_option).performClick();
        // Proceed acts on the row selected just above, so the selection must come first.
        picker.requireView().findViewById(R.id.tv_proceed).performClick();
        // The page opens only after a backend reply, hence the wait; peek leaves the intent in the
        // queue so the next line can take it.
        Await.until(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void theMainScreensGoProEntryShowsTheCoinPacksInAGrid() {
        // The main screen is given an FCM token preference before it starts, as
        // MainActivityTabsTest's sign-in also does.
        AppPreferences.getInstance().putString("FCM_TOKEN", "fcm-token");
        MainActivityTabs main = Robolectric.buildActivity(MainActivityTabs.class).setup().get();
        main.findViewById(R.id.header_frgment).performClick();
        // Launches the exact intent the header tap produced, so the test covers what the main
        // screen sends rather than a hand-built intent.
        GoProActivity activity = Robolectric.buildActivity(GoProActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        RecyclerView grid = activity.findViewById(R.id.recyclerView);
        Await.until(() -> grid.getChildCount() == 4);
        // The first pack is the 1000-coin one; the payment test below expects the same 1000 coins
        // to be credited.
        assertEquals("1000", ((TextView) grid.getChildAt(0).findViewById(R.id.no_of_coins)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.vip_monthly_plan_lyt).getVisibility());
    }

    @Test
    public void theVipOnlyTabShowsTheVipPlansAndTheSubscribedOneWithoutTabs() {
        // Marks the user as subscribed to plan 11; the assertions below expect the monthly card to
        // show it as selected.
        user.extra.put("vipPlanId", 11);
        GoProActivity activity = open(GoProExtras.TAB_VIP_ONLY);
        TextView monthlyFare = activity.findViewById(R.id.vip_monthly_plan_fare);
        // The fare arrives with an asynchronous reply, so the test waits for the text to be filled
        // in.
        Await.until(() -> monthlyFare.getText().length() > 0);
        // The expected text goes through AppUtils.formatPrice, so it matches the app's price
        // formatting rather than a literal string.
        assertEquals(AppUtils.formatPrice(999f), monthlyFare.getText().toString());
        assertEquals(activity.getString(R.string.txt_selected), ((TextView) activity.findViewById(R.id.vip_monthly_btn_select_txt)).getText().toString());
        assertTrue(((TextView) activity.findViewById(R.id.vip_info_txt)).getText().toString().contains("VIP badge"));
        // On the VIP-only tab the tab strip is hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.mTab).getVisibility());
    }

    @Test
    public void pickingAPlanOpensThePaymentModePicker() {
        GoProActivity activity = pickFirstCoinPack();
        PaymentOptionsFragment picker = (PaymentOptionsFragment) activity.getSupportFragmentManager().findFragmentByTag("Payment Modes");
        RecyclerView options = picker.requireView().findViewById(R.id.rv_payment_options);
        // Four options; payBy's row indexes 1 to 3 depend on this count.
        assertEquals(4, options.getAdapter().getItemCount());
    }

    @Test
    public void theStorePathEndsUnpaidWithNothingCredited() {
        // With payment links off, picking a pack takes the store path instead of the picker.
        payments.paymentLinks = false;
        GoProActivity activity = pickFirstCoinPack();
        // Advances the main looper one second, so delayed work that might open a picker, page or
        // dialog gets a chance to run before the checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("Payment Modes"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Passes if either no dialog was ever shown or the last one has already been dismissed.
        assertTrue(ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(0, user.coins);
    }

    @Test
    public void aLinkPaymentTheBackendMarksPaidEndsInSuccessAndCreditsTheUser() {
        Intent page = payBy("card");
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        String receiptId = page.getStringExtra("receiptId");
        // The page URL is the stub's base URL plus "/pay/" and the receipt id, which ties the page
        // to the receipt the backend created.
        assertEquals(backend.url() + "/pay/" + receiptId, page.getStringExtra("WEB_URL"));
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, page).setup().get();
        WebView webView = web.findViewById(R.id.web_view);
        // Reports a page start on the confirm path to the activity's web client; the next lines
        // expect this to launch the processing screen with the same receipt id.
        shadowOf(webView).getWebViewClient().onPageStarted(webView, "https://payments.example/payment_confirm", null);
        Intent processing = shadowOf(web).getNextStartedActivity();
        assertEquals(receiptId, processing.getStringExtra("receiptId"));

        // The receipt is marked paid before the poller starts, so its first poll already sees the
        // paid state.
        payments.markPaid(receiptId);
        PaymentProcessingActivity poller = Robolectric.buildActivity(PaymentProcessingActivity.class, processing).setup().get();
        Await.until(() -> shadowOf(poller).peekNextStartedActivity() != null);
        PaymentSuccessfulActivity result = Robolectric.buildActivity(PaymentSuccessfulActivity.class, shadowOf(poller).getNextStartedActivity()).setup().get();
        assertEquals(result.getString(R.string.congratulation), ((TextView) result.findViewById(R.id.greeting_txt)).getText().toString());
        // 1000 coins, the first pack, reaches both the message and the stored balance.
        assertEquals("1000 coins added", ((TextView) result.findViewById(R.id.info_msg)).getText().toString());
        assertEquals(1000, user.coins);
        assertEquals(1, user.extra.get("totalPurchases"));
        // One purchase worth 199.0 is recorded; the delta of 0 requires an exact match.
        assertEquals(199.0, (Double) user.extra.get("purchasesValue"), 0);
    }

    @Test
    public void aReceiptLeftUnpaidTimesOutWithTheProcessingMessage() throws NoSuchFieldException {
        // Creates a receipt through the card path but never marks it paid.
        Intent page = payBy("card");
        // Builds the processing intent directly with waitDuration 9; the clock is later moved
        // exactly 9 seconds to reach the end of the wait.
        Intent processing = new Intent(RuntimeEnvironment.getApplication(), PaymentProcessingActivity.class)
                .putExtra("receiptId", page.getStringExtra("receiptId")).putExtra("waitDuration", 9);
        PaymentProcessingActivity poller = Robolectric.buildActivity(PaymentProcessingActivity.class, processing).setup().get();
        // purchaseModel is private; reading it by reflection shows when the first poll's reply has
        // been stored.
        java.lang.reflect.Field reply = PaymentProcessingActivity.class.getDeclaredField("purchaseModel");
        reply.setAccessible(true);
        Await.until(() -> { // the first poll's reply must be in before time runs out
            try {
                return reply.get(poller) != null;
            } catch (IllegalAccessException e) {
                // The lambda cannot throw the checked exception, so it is wrapped so that the test
                // fails.
                throw new AssertionError(e);
            }
        });
        // Moves the main looper clock by the full wait, which runs the timeout path with the
        // receipt still unpaid.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        Intent result = shadowOf(poller).getNextStartedActivity();
        assertEquals(PaymentSuccessfulActivity.class.getName(), result.getComponent().getClassName());
        // Status "1" with the processing message is the timeout result, and the coin balance stays
        // 0.
        assertEquals("1", result.getStringExtra("status"));
        assertEquals("Your payment is being processed", result.getStringExtra("message"));
        assertEquals(0, user.coins);
    }

    @Test
    public void aUpiLinkWithNoUpiAppShowsItsToast() {
        // Robolectric's package manager has no UPI app installed, so opening the UPI page shows
        // the toast and finishes the activity.
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, payBy("upi")).setup().get();
        assertEquals(web.getString(R.string.no_upi_app), ShadowToast.getTextOfLatestToast());
        assertTrue(web.isFinishing());
    }
}
