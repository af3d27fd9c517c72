/*
 * Robolectric tests of the Messages tab list in FavoritesFragment, against a shared BackendStub
 * whose DiscoverRoutes holds notifications. messages signs in a reader, adds type 3 entries from a
 * sender, opens the main screen, taps the third tab and waits for the list to fill. Rows are built
 * through the adapter, offset by the header count. The tests cover paging by a page parameter,
 * pull to refresh, opening an entry and marking it read through NotificationsServices, deleting by
 * long press, a failed refresh, row reuse and the header links.
 */
package com.obvovex.video.livechat.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.obvovex.video.livechat.Await;
import com.obvovex.video.livechat.MainScreen;
import com.obvovex.video.livechat.R;
import com.obvovex.video.livechat.service.NotificationsServices;
import com.obvovex.video.livechat.util.AppUtils;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import backend.BackendStub;
import backend.DiscoverRoutes;
import backend.Store;

@RunWith(RobolectricTestRunner.class)
public class FavoritesFragmentTest {
    private static BackendStub backend;
    private static DiscoverRoutes routes;
    private Store.User me;
    private Store.User sender;
    private MainActivityTabs main;

    @BeforeClass
    public static void startBackend() {
        backend = BackendStub.start();
        routes = backend.group(DiscoverRoutes.class);
    }

    /** The Messages tab of a user with that many entries, the newest numbered highest, then entries of these texts. */
    private ListView messages(int entries, String... texts) {
        me = MainScreen.signIn(backend, "Reader", 0);
        sender = MainScreen.other(backend, "Sender", "Male");
        // Entries are added in order, 1 to n, so "Entry n" is the newest and is listed first. The
        // extra texts are added after them, so they are newer still and sit above.
        for (int i = 1; i <= entries; i++) routes.addNotification(me, sender, 3, "Entry " + i, null);
        for (String text : texts) routes.addNotification(me, sender, 3, text, null);
        main = MainScreen.open();
        main.findViewById(R.id.mBtm_Tab3).performClick();
        // The list view exists only after the tab's fragment has been built.
        Await.until(() -> main.findViewById(R.id.list_favorites) != null);
        ListView list = main.findViewById(R.id.list_favorites);
        Await.until(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        return list;
    }

    /** The row of the adapter's position (after the support header). */
    private View row(ListView list, int position) {
        // With no view to reuse, getView builds a fresh row. The adapter counts header rows first,
        // so with one header, position 0 maps to adapter index 1.
        return list.getAdapter().getView(position + list.getHeaderViewsCount(), null, list);
    }

    private List<BackendStub.Request> pages() {
        return backend.requests("GET", "/v1/notifications");
    }

    @Test
    public void theListShowsTheEntriesAndAppendsTheSecondPageOnScroll() {
        ListView list = messages(12);
        // Waits until either the ten entries of page one show or page two has already been asked
        // for.
        Await.until(() -> list.getAdapter().getCount() - list.getHeaderViewsCount() == 10 || pages().size() > 1);
        // Selecting the last row scrolls the list to its end, which makes it ask for page two.
        list.setSelection(list.getAdapter().getCount() - 1);
        Await.until(() -> list.getAdapter().getCount() - list.getHeaderViewsCount() == 12);
        assertTrue(pages().stream().anyMatch(page -> "2".equals(page.param("page"))));
        // The newest entry, "Entry 12", heads the list.
        assertEquals("Entry 12", ((android.widget.TextView) row(list, 0).findViewById(R.id.message)).getText().toString());
    }

    @Test
    public void pullToRefreshShowsNewEntries() throws Exception {
        ListView list = messages(10); // a full page: the list's end is off screen, so no second page is asked for
        // Added after the first load, so only a refresh can bring it into the list.
        routes.addNotification(me, sender, 3, "Entry 11", null);
        SwipeRefreshLayout refresh = main.findViewById(R.id.favorites_refresh);
        java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        int before = pages().size();
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
        Await.until(() -> "Entry 11".equals(((android.widget.TextView) row(list, 0).findViewById(R.id.message)).getText().toString()));
        assertTrue(pages().stream().skip(before).anyMatch(page -> "1".equals(page.param("page"))));
    }

    @Test
    public void openingAnEntryShowsItsDetailAndMarksItRead() {
        ListView list = messages(1);
        // notificationsOf lists the newest first, so index 0 is the only entry here.
        DiscoverRoutes.Notification entry = routes.notificationsOf(me).get(0);
        row(list, 0).performClick();
        Intent detail = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MessageTypeActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("3", detail.getStringExtra("fav_msg_type"));
        assertEquals(String.valueOf(entry.id), detail.getStringExtra("id"));
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // Skips services started earlier by the main screen until the NotificationsServices intent
        // is found.
        while (!service.getComponent().getClassName().equals(NotificationsServices.class.getName())) {
            service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        }
        assertEquals(String.valueOf(entry.id), service.getStringExtra("notificationid"));
        // Robolectric does not run started services, so the service is built and given its own
        // intent by hand.
        Robolectric.buildService(NotificationsServices.class, service).create().get().onStartCommand(service, 0, 1);
        // The service's request marks the backend's entry as read.
        Await.until(() -> entry.isRead);
    }

    @Test
    public void aLongPressDeletesTheEntryWithoutOpeningIt() {
        ListView list = messages(10);
        DiscoverRoutes.Notification newest = routes.notificationsOf(me).get(0);
        // A true result means the long press was handled; the dialog it opens confirms the delete
        // through the Yes button.
        assertTrue(row(list, 0).performLongClick());
        ShadowDialog.getLatestDialog().findViewById(R.id.dialogButtonYes).performClick();
        Await.until(() -> routes.notificationsOf(me).size() == 9);
        // Exactly one DELETE for the newest entry's id.
        assertEquals(1, backend.requests("DELETE", "/v1/notifications/" + newest.id).size());
        Await.until(() -> list.getAdapter().getCount() - list.getHeaderViewsCount() == 9);
        // The long press started no screen, so the entry was not opened.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void aFailedPullToRefreshStopsTheSpinner() throws Exception {
        messages(10); // a full page: no second page is asked for
        ((FavoritesFragment) MainScreen.tab(main)).favoritesUrl = "http://127.0.0.1:1/v1/notifications"; // no server there
        SwipeRefreshLayout refresh = main.findViewById(R.id.favorites_refresh);
        java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
        // The spinner is checked as on right after the call, so the wait below proves that the
        // failure turns it off.
        assertTrue(refresh.isRefreshing());
        Await.until(() -> !refresh.isRefreshing());
    }

    @Test
    public void aRowReusedForAnEntryWithoutTextShowsNoOldText() {
        // Row 0 is the empty-text entry and row 1 shows "Entry 1". Building row 0 into row 1's
        // view must clear the old text.
        ListView list = messages(1, "");
        View reused = list.getAdapter().getView(list.getHeaderViewsCount(), row(list, 1), list);
        assertEquals("", ((android.widget.TextView) reused.findViewById(R.id.message)).getText().toString());
    }

    @Test
    public void theHeaderLinksOpenPaymentIssuesAndSupport() {
        ListView list = messages(1);
        list.findViewById(R.id.iv_payment_issues).performClick();
        // Each header link starts a screen whose data is the matching constant URL from AppUtils.
        assertEquals(Uri.parse(AppUtils.PAYMENT_ISSUES_URL), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getData());
        list.findViewById(R.id.tv_support).performClick();
        assertEquals(Uri.parse(AppUtils.SUPPORT_URL), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getData());
    }
}
