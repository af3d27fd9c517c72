package com.obvovex.video.livechat.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.obvovex.video.livechat.Await;
import com.obvovex.video.livechat.R;
import com.obvovex.video.livechat.prefs.AppPreferences;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import backend.BackendStub;
import backend.Store;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTabsTest {
    private static BackendStub backend;

    @BeforeClass
    public static void startBackend() {
        backend = BackendStub.start();
    }

    private Store.User signIn(int coins, String plan) {
        Store.User user = backend.store.signUp("Asha", "asha" + System.nanoTime() + "@example.org", false);
        user.coins = coins;
        user.planName = plan;
        AppPreferences.getInstance().putString("KEY_MY_UID", user.id);
        AppPreferences.getInstance().putString("token", user.token);
        AppPreferences.getInstance().putString("FCM_TOKEN", "fcm-1");
        return user;
    }

    private MainActivityTabs open() {
        MainActivityTabs activity = Robolectric.buildActivity(MainActivityTabs.class).setup().get();
        Await.until(() -> AppPreferences.getInstance().hasValue("coin"));
        return activity;
    }

    @Test
    public void theHomeDataFromTheBackendIsShown() {
        signIn(30, "");
        MainActivityTabs activity = open();
        assertEquals("30", ((TextView) activity.findViewById(R.id.chat_limit)).getText().toString());
        assertEquals("5/5", ((TextView) activity.findViewById(R.id.contact_limit)).getText().toString());
        TextView banner = activity.findViewById(R.id.gopro_text);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertTrue(banner.getText().toString().contains("30 coins"));
        assertEquals("Earn free coins", ((TextView) activity.findViewById(R.id.free_coins_title)).getText().toString());
        assertEquals("30", AppPreferences.getInstance().getString("coin"));
    }
}
