/*
 * Exercises the offer wall fragment under Robolectric against an in-process backend whose
 * PaymentRoutes offer list the tests edit directly. Each test opens the wall, either in a bare
 * AppCompatActivity or through MainActivityTabs, and polls with Await.until until the RecyclerView
 * adapter reaches an expected size. It then drives paging, pull-to-refresh, back-stack
 * restoration, message and empty replies, and a row tap. The tests expect a first page of 10
 * offers and 12 in all. Any test that changes the served offers first copies them into allOffers,
 * so the @After hook can put them back before the next test.
 */
package com.obvovex.video.livechat.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.JsonObject;
import com.obvovex.video.livechat.Await;
import com.obvovex.video.livechat.R;
import com.obvovex.video.livechat.prefs.AppPreferences;
import com.obvovex.video.livechat.util.GoProExtras;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import backend.BackendStub;
import backend.PaymentRoutes;

@RunWith(RobolectricTestRunner.class)
public class OfferWallFragmentTest {
    private static PaymentRoutes payments;
    /**
     * Copy of the served offers, taken before a test edits them. It stays empty in tests that
     * leave the offers alone.
     */
    private final List<JsonObject> allOffers = new ArrayList<>();
    /**
     * Activity of the current test; the helpers and the polling lambdas look up views through it.
     */
    private AppCompatActivity host;

    @BeforeClass
    public static void startBackend() {
        // group(PaymentRoutes.class) exposes the payment route handlers, so tests can rewrite the
        // offers those routes return.
        payments = BackendStub.start().group(PaymentRoutes.class);
    }

    @After
    public void restoreOffers() {
        // Only tests that took a copy restore the list. The emptiness check also keeps an
        // untouched test from wiping the offers with an empty copy.
        if (!allOffers.isEmpty()) {
            payments.offers.clear();
            payments.offers.addAll(allOffers);
        }
    }

    /**
     * commitNow attaches the fragment synchronously, so rv_offers can be found at once. The offers
     * themselves arrive later and must be awaited by the caller.
     */
    private RecyclerView openWall() {
        host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new OfferWallFragment()).commitNow();
        return host.findViewById(R.id.rv_offers);
    }

    private static int count(RecyclerView list) {
        // A missing adapter counts as 0, so polling loops can run before the fragment has set one.
        return list.getAdapter() == null ? 0 : list.getAdapter().getItemCount();
    }

    @Test
    public void theMainScreensFreeCoinsTabShowsTheFirstPage() {
        // Signing up a stored user and writing its uid, token and FCM token into preferences makes
        // the main screen open as signed in.
        backend.Store.User user = BackendStub.start().store.signUp("Lina", "lina@example.org", false);
        AppPreferences.getInstance().putString("KEY_MY_UID", user.id);
        AppPreferences.getInstance().putString("token", user.token);
        AppPreferences.getInstance().putString("FCM_TOKEN", "fcm-token");
        // The KEY_START_SCREEN extra set to SCREEN_FREE_COINS makes MainActivityTabs open on the
        // free coins tab.
        host = Robolectric.buildActivity(MainActivityTabs.class, new Intent(RuntimeEnvironment.getApplication(), MainActivityTabs.class)
                .putExtra(GoProExtras.KEY_START_SCREEN, GoProExtras.SCREEN_FREE_COINS)).setup().get();
        RecyclerView list = host.findViewById(R.id.rv_offers);
        // The test waits for laid-out children rather than the item count, because the assertions
        // below read the first row's views.
        Await.until(() -> list.getChildCount() > 0);
        assertEquals(10, count(list));
        View first = list.getChildAt(0);
        assertEquals("Offer 1", ((TextView) first.findViewById(R.id.tv_offer_name)).getText().toString());
        assertEquals(View.VISIBLE, host.findViewById(R.id.offer_swipe_refresh).getVisibility());
    }

    @Test
    public void scrollingToTheLastOfferAppendsTheSecondPage() {
        RecyclerView list = openWall();
        Await.until(() -> count(list) == 10);
        // Scrolling to index 9, the last of the 10 loaded rows, must trigger the next page.
        // Reaching 12 means that page adds 2 offers.
        list.scrollToPosition(9);
        Await.until(() -> count(list) == 12);
    }

    @Test
    public void refreshingReloadsTheFirstPage() throws Exception {
        RecyclerView list = openWall();
        Await.until(() -> count(list) == 10);
        // The full list is copied before the first offer is removed, so the @After hook can
        // restore all of them.
        allOffers.addAll(payments.offers);
        payments.offers.remove(0);
        SwipeRefreshLayout refresh = host.findViewById(R.id.offer_swipe_refresh);
        // Reflection reads SwipeRefreshLayout's private listener so onRefresh can be called
        // directly, without simulating the touch gesture.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
        Await.until(() -> !refresh.isRefreshing());
        // The count stays at 10 because the first page is refilled after the removal. The old
        // second offer now heads the list.
        assertEquals(10, count(list));
        assertEquals("Offer 2", ((TextView) list.getChildAt(0).findViewById(R.id.tv_offer_name)).getText().toString());
    }

    @Test
    public void theWallBackFromTheBackStackGoesOnLoading() {
        openWall();
        Await.until(() -> count(host.findViewById(R.id.rv_offers)) == 10);
        // Replacing the wall with an empty Fragment on the back stack tears down its view. Popping
        // the back stack immediately builds the view again.
        host.getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new Fragment()).addToBackStack(null).commit();
        host.getSupportFragmentManager().executePendingTransactions();
        host.getSupportFragmentManager().popBackStackImmediate();
        // The RecyclerView must be looked up again, because the view was recreated when the back
        // stack was popped.
        RecyclerView list = host.findViewById(R.id.rv_offers);
        // The recreated wall is expected to reach both pages, 12 items, without the test
        // scrolling.
        Await.until(() -> count(list) == 12);
        assertEquals(View.VISIBLE, host.findViewById(R.id.offer_swipe_refresh).getVisibility());
    }

    @Test
    public void aMessageRowReplacesTheListUntilARefreshBringsOffers() throws Exception {
        // The full list is copied before it is replaced by a single object that carries only a
        // "message" property.
        allOffers.addAll(payments.offers);
        JsonObject message = new JsonObject();
        message.addProperty("message", "No offers in your country yet");
        payments.offers.clear();
        payments.offers.add(message);
        // The count of offer requests made before the wall opens lets the wait below demand
        // exactly two new ones.
        int asked = BackendStub.start().requests("GET", "/v1/offers").size();
        RecyclerView list = openWall();
        TextView empty = host.findViewById(R.id.tv_no_data);
        // The message row is shown, then the list asks for (and gets) an empty second page.
        Await.until(() -> empty.getVisibility() == View.VISIBLE && host.findViewById(R.id.progress_bar).getVisibility() == View.GONE
                && BackendStub.start().requests("GET", "/v1/offers").size() == asked + 2);
        assertEquals("No offers in your country yet", empty.getText().toString());
        // While the message is shown, the list itself is hidden.
        assertEquals(View.GONE, list.getVisibility());

        // The served offers are restored before the refresh, and allOffers keeps its copy for the
        // @After hook.
        payments.offers.clear();
        payments.offers.addAll(allOffers);
        SwipeRefreshLayout refresh = host.findViewById(R.id.offer_swipe_refresh);
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
        // The wait needs both the item count and laid-out children before it checks visibility.
        Await.until(() -> count(list) == 10 && list.getChildCount() > 0);
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(View.GONE, empty.getVisibility());
    }

    @Test
    public void anEmptyReplyShowsTheEmptyState() {
        // Clearing the served list makes the first page come back empty.
        allOffers.addAll(payments.offers);
        payments.offers.clear();
        openWall();
        View empty = host.findViewById(R.id.tv_no_data);
        Await.until(() -> empty.getVisibility() == View.VISIBLE);
    }

    @Test
    public void tappingAnOfferOpensItsTrackingUrl() {
        RecyclerView list = openWall();
        Await.until(() -> list.getChildCount() > 0);
        // Robolectric does not launch the started activity; it records the intent, which
        // getNextStartedActivity then returns for inspection.
        list.getChildAt(0).performClick();
        Intent opened = shadowOf(host).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        // The expected data is the first offer's tracking link, opened with ACTION_VIEW.
        assertEquals("https://offers.example/track/1", opened.getDataString());
    }
}
