/*
 * Helpers for tests that need the app's main screen. They create backend users, store one of them
 * the way a login would, open MainActivityTabs and wait for its home data. They also reach into
 * its current tab and its list rows. signIn must run before open, because the activity reads the
 * stored user when it starts.
 */
package com.obvovex.video.livechat;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.obvovex.video.livechat.activities.MainActivityTabs;
import com.obvovex.video.livechat.prefs.AppPreferences;

import org.robolectric.Robolectric;

import backend.BackendStub;
import backend.Store;

/** Signs a stand-in user in and opens the main screen as the app does after login. */
public final class MainScreen {
    private MainScreen() {
    }

    /** A new user of the stand-in with these coins, stored as the signed-in user. */
    public static Store.User signIn(BackendStub backend, String name, int coins) {
        // The email carries System.nanoTime, so every call signs up under an address no earlier
        // call used. Coins are set afterwards on the returned user.
        Store.User me = backend.store.signUp(name, name.toLowerCase() + System.nanoTime() + "@example.org", false);
        me.coins = coins;
        AppPreferences.getInstance().putString("KEY_MY_UID", me.id);
        AppPreferences.getInstance().putString("token", me.token);
        // Stores an FCM token derived from the user id alongside the login keys.
        AppPreferences.getInstance().putString("FCM_TOKEN", "fcm-" + me.id);
        return me;
    }

    /** Other users of the stand-in, of that gender. */
    public static Store.User other(BackendStub backend, String name, String gender) {
        Store.User user = backend.store.signUp(name, name.toLowerCase() + System.nanoTime() + "@example.org", false);
        user.gender = gender;
        return user;
    }

    /** The main screen once its home reply is stored, showing its first tab (Discover). */
    public static MainActivityTabs open() {
        MainActivityTabs main = Robolectric.buildActivity(MainActivityTabs.class).setup().get();
        // Returns only once the "message" preference exists, which the javadoc ties to the home
        // reply being stored.
        Await.until(() -> AppPreferences.getInstance().hasValue("message"));
        return main;
    }

    public static Fragment tab(MainActivityTabs main) {
        // Whatever fragment currently fills frame_container, that is, the tab on show.
        return main.getSupportFragmentManager().findFragmentById(R.id.frame_container);
    }

    /** The list's row at a position, laid out. */
    public static android.view.View row(RecyclerView list, int position) {
        // A row off screen has no view holder until it is scrolled to and laid out, so the lookup
        // is polled before reading itemView.
        list.scrollToPosition(position);
        Await.until(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }
}
