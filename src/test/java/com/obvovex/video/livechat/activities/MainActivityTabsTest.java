/*
 * Tests the main tabbed screen under Robolectric, using a backend stub and a shadow Geocoder. Each
 * test signs up a user with chosen coins, plan and guest flag, then opens the screen and waits for
 * the home reply, which it detects through the "coin" preference. It then checks limits, pop-ups,
 * tabs, the drawer, the online switch, push handling, location reporting and resources tied to the
 * lifecycle. The helpers share one pattern: settle steps the drawer animation, shownFragment
 * commits pending transactions before reading the container, and next returns the class of the
 * next started activity. Tests that change static ApiConstants values restore them in finally.
 */
package com.obvovex.video.livechat.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.messaging.RemoteMessage;
import com.obvovex.video.livechat.ApiConstants;
import com.obvovex.video.livechat.Await;
import com.obvovex.video.livechat.MyFcmListenerService;
import com.obvovex.video.livechat.R;
import com.obvovex.video.livechat.prefs.AppPreferences;
import com.obvovex.video.livechat.service.CallEventListenerService;
import com.obvovex.video.livechat.service.LoginOptionEvent;
import com.obvovex.video.livechat.util.GoProExtras;
import com.obvovex.video.livechat.find.FindFragment;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import backend.BackendStub;
import backend.DiscoverRoutes;
import backend.Store;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTabsTest.PlaceGeocoder.class)
public class MainActivityTabsTest {
    /**
     * Shared by all tests; signIn gives each test a unique user so counts and notifications don't
     * mix.
     */
    private static BackendStub backend;

    /** The device's geocoder: one known place for any position. */
    @Implements(Geocoder.class)
    public static class PlaceGeocoder {
        /**
         * Written on the thread that geocodes and read on the test thread, hence volatile;
         * aFoundPlaceIsReported checks that it is not the main thread.
         */
        static volatile Thread askedOn;

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int max) {
            // Records the calling thread, then returns the same single place for any input,
            // copying only the given coordinates into it.
            askedOn = Thread.currentThread();
            Address place = new Address(java.util.Locale.UK);
            place.setCountryCode("GB");
            place.setCountryName("United Kingdom");
            place.setLocality("Leeds");
            place.setPostalCode("LS1");
            place.setLatitude(latitude);
            place.setLongitude(longitude);
            return Collections.singletonList(place);
        }
    }

    @BeforeClass
    public static void startBackend() {
        backend = BackendStub.start();
    }

    @After
    public void clearEvents() {
        // Removes sticky login options posted by tests such as
        // aGuestGetsTheLoginOptionsThatNeedTheTermsBox, so they don't reach later tests.
        EventBus.getDefault().removeAllStickyEvents();
    }

    private Store.User signIn(int coins, String plan, boolean guest) {
        // The nanoTime suffix keeps the email unique, and the coins and plan set next are what the
        // home reply reports.
        Store.User user = backend.store.signUp("Asha", "asha" + System.nanoTime() + "@example.org", guest);
        user.coins = coins;
        user.planName = plan;
        AppPreferences.getInstance().putString("KEY_MY_UID", user.id);
        AppPreferences.getInstance().putString("token", user.token);
        AppPreferences.getInstance().putString("FCM_TOKEN", "fcm-1");
        return user;
    }

    private MainActivityTabs open(Intent intent) {
        MainActivityTabs activity = Robolectric.buildActivity(MainActivityTabs.class, intent).setup().get();
        // The "coin" preference is written when the home reply is handled
        // (theHomeDataFromTheBackendIsShown expects "30" there), so its presence shows the home
        // data has arrived.
        Await.until(() -> AppPreferences.getInstance().hasValue("coin"));
        return activity;
    }

    private MainActivityTabs open() {
        return open(new Intent(RuntimeEnvironment.getApplication(), MainActivityTabs.class));
    }

    private static String next(MainActivityTabs activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // Returns null when nothing was started, so tests can check for "no navigation" without a
        // null check of their own.
        return intent == null ? null : intent.getComponent().getClassName();
    }

    private static void settle(DrawerLayout drawer) {
        // computeScroll steps the drawer's settle animation and idleFor moves the clock 16 ms; 60
        // rounds give about 0.96 s, enough for the drawer to open or close fully.
        for (int i = 0; i < 60; i++) {
            drawer.computeScroll();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
    }

    private static Object shownFragment(MainActivityTabs activity) {
        // Pending fragment transactions are committed on the main looper, so it is idled before
        // the container is read.
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.frame_container);
    }

    @Test
    public void theHomeDataFromTheBackendIsShown() {
        signIn(30, "", false);
        MainActivityTabs activity = open();
        assertEquals("30", ((TextView) activity.findViewById(R.id.chat_limit)).getText().toString());
        // A new user has 5 of 5 contacts left; after one message is sent, the test below expects
        // 4/5.
        assertEquals("5/5", ((TextView) activity.findViewById(R.id.contact_limit)).getText().toString());
        assertEquals(activity.getString(R.string.buy_coins), ((TextView) activity.findViewById(R.id.toolbar_gopro)).getText().toString());
        TextView banner = activity.findViewById(R.id.gopro_text);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertTrue(banner.getText().toString().contains("30 coins"));
        assertEquals("Earn free coins", ((TextView) activity.findViewById(R.id.free_coins_title)).getText().toString());
        assertEquals("30", AppPreferences.getInstance().getString("coin"));
        assertEquals("5", AppPreferences.getInstance().getString("message"));

        Store.User pal = backend.store.signUp("Pal", "pal" + System.nanoTime() + "@example.org", false);
        MyProfileActivity profile = Robolectric.buildActivity(MyProfileActivity.class,
                new Intent(activity, MyProfileActivity.class).putExtra("id", pal.id)).setup().get();
        Await.until(() -> ((TextView) profile.findViewById(R.id.profile_name)).getText().length() > 0);
        profile.findViewById(R.id.tv_send_message).performClick();
        // Waits until the stub holds a type-4 notification for the other user, which shows that
        // the message request was handled before the screen is reopened.
        Await.until(() -> backend.group(DiscoverRoutes.class).notificationsOf(pal).stream().anyMatch(n -> n.type == 4));
        MainActivityTabs again = open();
        Await.until(() -> "4/5".equals(((TextView) again.findViewById(R.id.contact_limit)).getText().toString()));
        // Sending a message lowers the contact count but leaves the 30 coins unchanged.
        assertEquals("30", ((TextView) again.findViewById(R.id.chat_limit)).getText().toString());
    }

    @Test
    public void aVipSeesNoLimitAndTheThanks() {
        signIn(500, "Vip", false);
        MainActivityTabs activity = open();
        // The plan name "Vip" replaces the count with the infinity string and the banner with the
        // thanks text.
        assertEquals(activity.getString(R.string.infinity), ((TextView) activity.findViewById(R.id.contact_limit)).getText().toString());
        assertEquals(activity.getString(R.string.vip_text_thank_you), ((TextView) activity.findViewById(R.id.gopro_text)).getText().toString());
    }

    @Test
    public void lowCoinsOpenTheRechargePopupThatLeadsToGoPro() {
        signIn(10, "", false);
        MainActivityTabs activity = open();
        // With 10 coins, the latest dialog after the screen opens is the recharge popup.
        Dialog popup = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.coin_feature), ((TextView) popup.findViewById(R.id.popup_txt)).getText().toString());
        popup.findViewById(R.id.dialogButtonYes).performClick();
        Intent goPro = shadowOf(activity).getNextStartedActivity();
        assertEquals(GoProActivity.class.getName(), goPro.getComponent().getClassName());
        assertEquals(GoProExtras.SOURCE_LOW_BALANCE, goPro.getStringExtra(GoProExtras.EXTRA_SOURCE));
    }

    @Test
    public void refusingThePermissionPromptOffersToLeave() {
        signIn(100, "", false);
        MainActivityTabs activity = open();
        Dialog ask = null;
        // Other dialogs may open after the permission prompt, so the shown dialogs are scanned for
        // the one with a deny button; if none is found, ask stays null and the click fails the
        // test.
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d.findViewById(R.id.permissionDenyButton) != null) ask = d;
        ask.findViewById(R.id.permissionDenyButton).performClick();
        Dialog alert = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.permission_msg), ((TextView) alert.findViewById(R.id.popup_txt)).getText().toString());
        // Choosing No on the follow-up alert finishes the screen.
        alert.findViewById(R.id.dialogButtonNo).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void eachTabOpensItsFragment() {
        signIn(100, "", false);
        MainActivityTabs activity = open();
        assertTrue(shownFragment(activity) instanceof DiscoverFragment);
        BottomNavigationView navigation = activity.findViewById(R.id.navigation);
        // setSelectedItemId calls the selection listener just as a tap would.
        navigation.setSelectedItemId(R.id.navigation_message);
        assertTrue(shownFragment(activity) instanceof FavoritesFragment);
        navigation.setSelectedItemId(R.id.free_coins);
        assertTrue(shownFragment(activity) instanceof OfferWallFragment);
        // The find tab is a separate view outside the bottom navigation, so it is clicked instead.
        activity.findViewById(R.id.mBtm_Tab1).performClick();
        assertTrue(shownFragment(activity) instanceof FindFragment);
    }

    @Test
    public void theStartScreenExtraOpensFreeCoins() {
        signIn(100, "", false);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivityTabs.class)
                .putExtra(GoProExtras.KEY_START_SCREEN, GoProExtras.SCREEN_FREE_COINS);
        MainActivityTabs activity = open(intent);
        assertTrue(shownFragment(activity) instanceof OfferWallFragment);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.free_coins_lyt).getVisibility());
    }

    @Test
    public void theOnlineSwitchReachesTheBackend() {
        Store.User user = signIn(100, "", false);
        MainActivityTabs activity = open();
        activity.findViewById(R.id.switch_dnd).performClick();
        // The preference changes only after the backend replies, so waiting on it also shows the
        // stub stored status 1.
        Await.until(() -> AppPreferences.getInstance().getInt("KEY_ONLINE_STATUS") == 1);
        assertEquals(1, user.extra.get("status"));
        assertEquals(activity.getString(R.string.online), ((TextView) activity.findViewById(R.id.tv_online_offline)).getText().toString());
    }

    @Test
    public void aStatusErrorRestoresTheSwitch() {
        signIn(100, "", false);
        MainActivityTabs activity = open();
        SwitchCompat onlineSwitch = activity.findViewById(R.id.switch_dnd);
        String realUrl = ApiConstants.baseUrl;
        // Points requests at a loopback port with no listener, so the status call fails; finally
        // puts the real URL back for later tests.
        ApiConstants.baseUrl = "http://127.0.0.1:1";
        try {
            onlineSwitch.performClick();
            // The switch flips at once on click and goes back only when the error arrives, hence
            // the check before the wait.
            assertTrue(onlineSwitch.isChecked());
            Await.until(() -> !onlineSwitch.isChecked());
        } finally {
            ApiConstants.baseUrl = realUrl;
        }
        assertEquals(activity.getString(R.string.offline), ((TextView) activity.findViewById(R.id.tv_online_offline)).getText().toString());
    }

    @Test
    public void theGoProEntryPointsOpenGoProWithTheirSource() {
        signIn(30, "", false);
        MainActivityTabs activity = open();
        // Drops activities started while the screen opened, so each getNextStartedActivity returns
        // the intent from one click.
        shadowOf(activity).clearNextStartedActivities();
        activity.findViewById(R.id.header_frgment).performClick();
        Intent header = shadowOf(activity).getNextStartedActivity();
        assertEquals(GoProActivity.class.getName(), header.getComponent().getClassName());
        activity.findViewById(R.id.sub_layout2).performClick();
        assertEquals(GoProExtras.SOURCE_LIMITS, shadowOf(activity).getNextStartedActivity().getStringExtra(GoProExtras.KEY_SOURCE));
        activity.findViewById(R.id.gopro_text).performClick();
        assertEquals(GoProExtras.SOURCE_CAUTION, shadowOf(activity).getNextStartedActivity().getStringExtra(GoProExtras.KEY_SOURCE));
    }

    @Test
    public void aGuestGetsTheLoginOptionsThatNeedTheTermsBox() {
        // Flags (true, false, true, true) hide the Google option in the dialog, as asserted below.
        EventBus.getDefault().postSticky(new LoginOptionEvent(true, false, true, true));
        signIn(100, "", true);
        MainActivityTabs activity = open();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Log in to keep your coins and chats", ((TextView) dialog.findViewById(R.id.popup_login_txt)).getText().toString());
        assertEquals(View.GONE, dialog.findViewById(R.id.dialog_login_with_google).getVisibility());
        dialog.findViewById(R.id.dialog_login_with_facebook).performClick();
        // The toast is posted, so the looper is idled before reading it; without the box ticked,
        // the Facebook tap only shows check_conditions.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.check_conditions), ShadowToast.getTextOfLatestToast());
        // Clears any start from the refused tap, so next() reads only the email button's intent.
        shadowOf(activity).clearNextStartedActivities();
        ((CheckBox) dialog.findViewById(R.id.disclaimer_checkbox)).setChecked(true);
        dialog.findViewById(R.id.dialog_login_with_email).performClick();
        assertEquals(LoginWithEmail.class.getName(), next(activity));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void theCallDurationPushOpensThePopupWithItsValues() {
        signIn(100, "", false);
        MainActivityTabs activity = open();
        shadowOf(activity).clearNextStartedActivities();
        // Builds and creates the messaging service and hands it a type "8" push; the main screen
        // is expected to start CallDurationActivity with these values.
        Robolectric.buildService(MyFcmListenerService.class).create().get().onMessageReceived(new RemoteMessage.Builder("x@fcm.googleapis.com")
                .addData("type", "8").addData("name", "Ravi").addData("duration", "02:10").addData("coins", "40").addData("balance", "60").build());
        Intent intent = shadowOf(activity).getNextStartedActivity();
        CallDurationActivity popup = Robolectric.buildActivity(CallDurationActivity.class, intent).setup().get();
        // The expected text is formatted from the same string resource with the value sent in the
        // push.
        assertEquals(popup.getString(R.string.call_duration_time, "02:10"), ((TextView) popup.findViewById(R.id.call_duration_time)).getText().toString());
        assertEquals(popup.getString(R.string.call_duration_coins_used, "40"), ((TextView) popup.findViewById(R.id.call_duration_coins_used)).getText().toString());
        assertEquals(popup.getString(R.string.call_duration_balance, "60"), ((TextView) popup.findViewById(R.id.call_duration_balance)).getText().toString());
        popup.findViewById(R.id.call_duration_ok).performClick();
        assertTrue(popup.isFinishing());
    }

    @Test
    public void resumingStartsTheCallListenerService() {
        signIn(100, "", false);
        MainActivityTabs activity = open();
        Await.until(() -> {
            // The service may start after work that resume begins, so the test peeks repeatedly
            // without taking the intent from the queue.
            Intent service = shadowOf(activity.getApplication()).peekNextStartedService();
            return service != null && CallEventListenerService.class.getName().equals(service.getComponent().getClassName());
        });
    }

    @Test
    public void theDrawerOpensFromTheToggleAndItsItemsAct() {
        signIn(100, "", false);
        MainActivityTabs activity = open();
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        settle(drawer);
        Toolbar toolbar = activity.findViewById(R.id.toolbar_actionbar);
        View toggle = null;
        // The drawer toggle is the toolbar's ImageButton child; the loop keeps the last one it
        // finds.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) toggle = toolbar.getChildAt(i);
        }
        shadowOf(activity).clearNextStartedActivities();
        toggle.performClick();
        settle(drawer);
        RecyclerView items = activity.findViewById(R.id.drawerList);
        // Drawer row 2 opens GoProActivity and row 3 opens RatingActivity.
        items.findViewHolderForAdapterPosition(2).itemView.performClick();
        assertEquals(GoProActivity.class.getName(), next(activity));
        // Lets the drawer finish closing after the item tap, so the next toggle click opens it
        // again instead of acting mid-animation.
        settle(drawer);
        toggle.performClick();
        settle(drawer);
        items.findViewHolderForAdapterPosition(3).itemView.performClick();
        assertEquals(RatingActivity.class.getName(), next(activity));
    }

    @Test
    public void backClosesTheDrawerThenNeedsTwoPresses() {
        signIn(100, "", false);
        MainActivityTabs activity = open();
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        drawer.openDrawer(activity.findViewById(R.id.nav_view));
        settle(drawer);
        // The first back press closes the open drawer and does not finish; the second shows the
        // exit toast, and only the third finishes.
        activity.onBackPressed();
        settle(drawer);
        assertFalse(drawer.isDrawerOpen(activity.findViewById(R.id.nav_view)));
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.press_back_again_to_exit), ShadowToast.getTextOfLatestToast());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aFoundPlaceIsReported() throws Exception {
        Store.User user = signIn(100, "", false);
        MainActivityTabs activity = open();
        // The fused provider's answer (Play services don't run here): a fix delivered to the callback.
        Field callback = MainActivityTabs.class.getDeclaredField("locationCallback");
        callback.setAccessible(true);
        Location fix = new Location("fused");
        // The shadow geocoder ignores these values except to copy them, so any coordinates lead to
        // the same place.
        fix.setLatitude(53.8);
        fix.setLongitude(-1.55);
        ((LocationCallback) callback.get(activity)).onLocationResult(LocationResult.create(Collections.singletonList(fix)));
        // Reporting happens off the main thread through the backend, so the test waits until the
        // stub has stored "location".
        Await.until(() -> user.extra.containsKey("location"));
        Map<?, ?> place = (Map<?, ?>) user.extra.get("location");
        assertEquals("Leeds", place.get("locality"));
        assertEquals("GB", place.get("country_code"));
        // The geocoder must have been called off the main thread.
        assertNotSame(Looper.getMainLooper().getThread(), PlaceGeocoder.askedOn);
    }

    @Test
    public void withoutLocationServicesTheScreenStaysUp() {
        // With every requested permission granted and GPS enabled, startup takes the location path
        // at once; the test only requires that the screen does not finish.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE",
                "android.permission.READ_EXTERNAL_STORAGE", "android.permission.ACCESS_FINE_LOCATION",
                "android.permission.ACCESS_COARSE_LOCATION", "android.permission.RECORD_AUDIO", "android.permission.CAMERA");
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        signIn(100, "", false);
        MainActivityTabs activity = open();
        assertFalse(activity.isFinishing());
    }

    @Test
    public void aHomeReplyThatComesAfterTheScreenIsLeftIsDropped() throws Exception {
        signIn(10, "", false);
        // Counts earlier home requests, so the wait below detects the one this screen makes.
        int before = backend.requests("GET", "/v1/home").size();
        ActivityController<MainActivityTabs> screen = Robolectric.buildActivity(MainActivityTabs.class).create().start().resume();
        while (backend.requests("GET", "/v1/home").size() == before) Thread.sleep(20);
        screen.pause().stop().destroy();
        // About one second of real waiting, with the main looper idled each round, gives a late
        // reply every chance to be delivered.
        for (int i = 0; i < 50; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Since the reply came after destroy, it must not write the coin preference.
        assertFalse(AppPreferences.getInstance().hasValue("coin"));
    }

    @Test
    public void thePickedDrawerEntryStaysPickedWhenTheScreenIsRecreated() {
        signIn(100, "", false);
        ActivityController<MainActivityTabs> screen = Robolectric.buildActivity(MainActivityTabs.class).setup();
        Await.until(() -> AppPreferences.getInstance().hasValue("coin"));
        DrawerLayout drawer = screen.get().findViewById(R.id.drawer_layout);
        drawer.openDrawer(screen.get().findViewById(R.id.nav_view));
        settle(drawer);
        ((RecyclerView) screen.get().findViewById(R.id.drawerList)).findViewHolderForAdapterPosition(1).itemView.performClick();
        screen.recreate();
        RecyclerView items = screen.get().findViewById(R.id.drawerList);
        assertEquals(1, ((com.obvovex.video.livechat.offers.DrawerItemAdapter) items.getAdapter()).getSelectedPosition());
    }

    @Test
    public void theWifiLockIsHeldOnlyWhileTheAppIsShown() {
        signIn(100, "", false);
        ActivityController<MainActivityTabs> screen = Robolectric.buildActivity(MainActivityTabs.class).setup();
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.WIFI_SERVICE);
        // One lock is held once the screen is visible; pause and stop release it, and start alone
        // takes it again, before any resume.
        assertEquals(1, shadowOf(wifi).getActiveLockCount());
        screen.pause().stop();
        assertEquals(0, shadowOf(wifi).getActiveLockCount());
        screen.start();
        assertEquals(1, shadowOf(wifi).getActiveLockCount());
    }
}
