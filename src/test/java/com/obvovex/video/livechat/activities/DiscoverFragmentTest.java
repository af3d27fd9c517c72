/*
 * Robolectric tests of the Discover grid on the main screen, against a BackendStub that is seeded
 * once with twelve other members of alternating gender. Each test signs in a new viewer with a
 * chosen coin balance through grid, opens the main screen and waits for the first page. It then
 * exercises paging, tab switching, the gender and country filters, pull to refresh, opening a
 * profile, and the coin checks in front of video calls and chat. Because the stub's request log
 * persists across tests, request checks either use the latest request or compare counts taken
 * before and after an action.
 */
package com.obvovex.video.livechat.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import com.obvovex.video.livechat.Await;
import com.obvovex.video.livechat.MainScreen;
import com.obvovex.video.livechat.R;
import com.obvovex.video.livechat.model.DiscoverData.DiscoverInfo;
import com.obvovex.video.livechat.model.DiscoverData.Country;
import com.obvovex.video.livechat.offers.CountryListAdapter;
import com.obvovex.video.livechat.offers.DiscoverListAdapter;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import backend.BackendStub;
import backend.Store;

@RunWith(RobolectricTestRunner.class)
public class DiscoverFragmentTest {
    private static BackendStub backend;

    @BeforeClass
    public static void startBackend() {
        backend = BackendStub.start();
        // Even indexes are Female and odd ones Male, six of each. Twelve members is more than a
        // first page of ten, so a second page has entries.
        for (int i = 0; i < 12; i++) MainScreen.other(backend, "Member" + i, i % 2 == 0 ? "Female" : "Male");
    }

    /**
     * Set by grid and used by the tests to find views and started screens.
     */
    private MainActivityTabs main;

    /**
     * Each call signs in a new viewer with the given balance and opens the main screen again. It
     * waits because the first page loads asynchronously.
     */
    private RecyclerView grid(int coins) {
        MainScreen.signIn(backend, "Viewer", coins);
        main = MainScreen.open();
        RecyclerView grid = main.findViewById(R.id.rv_discover);
        Await.until(() -> grid.getAdapter().getItemCount() > 0);
        return grid;
    }

    private List<DiscoverInfo> shown(RecyclerView grid) {
        return ((DiscoverListAdapter) grid.getAdapter()).getDiscoverList();
    }

    private String lastDiscoverParam(String name) {
        // The newest GET to /v1/discovers in the log; this expects at least one such request,
        // since an empty log makes get(-1) throw.
        List<BackendStub.Request> sent = backend.requests("GET", "/v1/discovers");
        return sent.get(sent.size() - 1).param(name);
    }

    @Test
    public void theGridListsOtherUsersAndAppendsTheSecondPageOnScroll() {
        RecyclerView grid = grid(0);
        assertEquals(10, grid.getAdapter().getItemCount());
        String myId = com.obvovex.video.livechat.prefs.AppPreferences.getInstance().getUserId();
        // The viewer never appears in their own grid.
        for (DiscoverInfo user : shown(grid)) assertFalse(myId.equals(String.valueOf(user.getUserId())));
        String first = String.valueOf(shown(grid).get(0).getUserId());

        // Bringing row 9, the last row of the first page, into view is what makes the grid ask for
        // page two.
        MainScreen.row(grid, 9);
        Await.until(() -> grid.getAdapter().getItemCount() > 10);
        assertTrue(backend.requests("GET", "/v1/discovers").stream().anyMatch(r -> "2".equals(r.param("pagination"))));
        // The first entry is unchanged, which shows page two was appended rather than swapped in.
        assertEquals(first, String.valueOf(shown(grid).get(0).getUserId()));
    }

    @Test
    public void backFromTheNextTabTheGridShowsUsersAgain() {
        grid(0);
        ((BottomNavigationView) main.findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_message);
        shadowOf(Looper.getMainLooper()).idle();
        // Pops the Messages tab that the navigation pushed, returning to Discover; the grid is
        // then looked up again, and the test passes only if that grid fills once more.
        main.getSupportFragmentManager().popBackStackImmediate();
        RecyclerView again = main.findViewById(R.id.rv_discover);
        Await.until(() -> again.getAdapter().getItemCount() > 0);
    }

    @Test
    public void aGenderChipAndACountryPickChangeTheRequest() {
        Store.User abroad = MainScreen.other(backend, "Abroad", "Female");
        // Abroad is the only member with NZ, so the country filter must leave her alone in the
        // grid.
        abroad.extra.put("countryCode", "NZ");
        abroad.extra.put("country", "New Zealand");
        RecyclerView grid = grid(0);

        // The second chip (row 1) is expected to send sort_by 2 and to leave only Female members.
        MainScreen.row(main.findViewById(R.id.rv_filters), 1).performClick();
        Await.until(() -> "2".equals(lastDiscoverParam("sort_by")));
        Await.until(() -> shown(grid).stream().allMatch(u -> "Female".equals(u.getGender())));

        main.findViewById(R.id.iv_country).performClick();
        RecyclerView countries = main.findViewById(R.id.rv_countries);
        List<Country> listed = ((CountryListAdapter) countries.getAdapter()).getCountriesList();
        int nz = 0;
        while (!"NZ".equals(listed.get(nz).getCountry_code())) nz++;
        MainScreen.row(countries, nz).performClick();
        Await.until(() -> "NZ".equals(lastDiscoverParam("country_code")));
        Await.until(() -> shown(grid).size() == 1 && "Abroad".equals(shown(grid).get(0).getFirstName()));
    }

    @Test
    public void pullToRefreshLoadsTheFirstPageAgain() throws Exception {
        RecyclerView grid = grid(0);
        int before = backend.requests("GET", "/v1/discovers").size();
        SwipeRefreshLayout refresh = main.findViewById(R.id.discover_refresh);
        // The refresh listener is held in the private field mListener, so it is read by reflection
        // and called directly, standing in for a pull gesture.
        java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
        Await.until(() -> backend.requests("GET", "/v1/discovers").size() > before && !refresh.isRefreshing());
        assertTrue(backend.requests("GET", "/v1/discovers").stream().skip(before).anyMatch(r -> "1".equals(r.param("pagination"))));
        // Ten entries after the refresh, not twenty, so the refresh replaced the list instead of
        // appending to it.
        assertEquals(10, grid.getAdapter().getItemCount());
    }

    @Test
    public void tappingAUserOpensTheirProfile() {
        RecyclerView grid = grid(0);
        String id = String.valueOf(shown(grid).get(0).getUserId());
        MainScreen.row(grid, 0).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(MyProfileActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(id, next.getStringExtra("id"));
    }

    @Test
    public void aVideoCallWithFewerThan40CoinsShowsThePopupInstead() {
        // 39 coins is one below the 40 needed, so the popup shows and the request count stays
        // where it was.
        RecyclerView grid = grid(39);
        String path = "/v1/video_calls/" + shown(grid).get(0).getUserId();
        int before = backend.requests("GET", path).size();
        MainScreen.row(grid, 0).findViewById(R.id.iv_video_call).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(before, backend.requests("GET", path).size());
    }

    @Test
    public void aVideoCallWithEnoughCoinsReachesVideoCalls() {
        // Exactly 40 coins is enough, and exactly one new request must reach the backend.
        RecyclerView grid = grid(40);
        String id = String.valueOf(shown(grid).get(0).getUserId());
        int before = backend.requests("GET", "/v1/video_calls/" + id).size();
        MainScreen.row(grid, 0).findViewById(R.id.iv_video_call).performClick();
        Await.until(() -> backend.requests("GET", "/v1/video_calls/" + id).size() == before + 1);
    }

    @Test
    public void theChatButtonWithCoinsReachesOutgoings() {
        // A balance of 5 is enough for the chat button, which sends one GET to /v1/outgoings/
        // followed by the member's id.
        RecyclerView grid = grid(5);
        String id = String.valueOf(shown(grid).get(0).getUserId());
        int before = backend.requests("GET", "/v1/outgoings/" + id).size();
        MainScreen.row(grid, 0).findViewById(R.id.iv_chat).performClick();
        Await.until(() -> backend.requests("GET", "/v1/outgoings/" + id).size() == before + 1);
    }
}
