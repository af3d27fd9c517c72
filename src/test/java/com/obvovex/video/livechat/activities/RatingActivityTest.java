/*
 * Checks RatingActivity's two outcomes. Two stars reveal the feedback field; confirming then
 * records KEY_RATING_SHOWN, finishes the screen and posts a reaction that HomeRoutes collects.
 * Five stars hide the feedback field, and confirming starts a store-page intent instead.
 */
package com.obvovex.video.livechat.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;

import com.google.gson.JsonObject;
import com.obvovex.video.livechat.Await;
import com.obvovex.video.livechat.R;
import com.obvovex.video.livechat.prefs.AppPreferences;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import backend.BackendStub;
import backend.HomeRoutes;
import backend.Store;

@RunWith(RobolectricTestRunner.class)
public class RatingActivityTest {
    private static BackendStub backend;

    @BeforeClass
    public static void startBackend() {
        backend = BackendStub.start();
    }

    @Test
    public void twoStarsAskForFeedbackThatReachesTheBackend() {
        // A unique user is needed because the reactions list is shared, and its entries are told
        // apart by user id.
        Store.User user = backend.store.signUp("Asha", "rate" + System.nanoTime() + "@example.org", false);
        AppPreferences.getInstance().putString("KEY_MY_UID", user.id);
        RatingActivity activity = Robolectric.buildActivity(RatingActivity.class).setup().get();
        EditText feedback = activity.findViewById(R.id.et_feedback);
        ((RatingBar) activity.findViewById(R.id.rating_bar)).setRating(2f);
        assertEquals(View.VISIBLE, feedback.getVisibility());
        feedback.setText("Too many ads");
        activity.findViewById(R.id.btn_rating_confirm).performClick();
        assertTrue(AppPreferences.getInstance().getBoolean("KEY_RATING_SHOWN"));
        assertTrue(activity.isFinishing());
        HomeRoutes home = backend.group(HomeRoutes.class);
        // The reaction is sent asynchronously, so the test waits until one for this user arrives.
        Await.until(() -> home.reactions.stream().anyMatch(r -> user.id.equals(r.get("userid").getAsString())));
        JsonObject sent = home.reactions.stream().filter(r -> user.id.equals(r.get("userid").getAsString())).findFirst().get();
        assertEquals("Too many ads", sent.get("feedback").getAsString());
        // A two-star rating is expected to be sent with is_satisfied set to false.
        assertEquals(false, sent.get("is_satisfied").getAsBoolean());
    }

    @Test
    public void fiveStarsGoToTheStorePage() {
        RatingActivity activity = Robolectric.buildActivity(RatingActivity.class).setup().get();
        ((RatingBar) activity.findViewById(R.id.rating_bar)).setRating(5f);
        // At five stars, no feedback is asked for.
        assertEquals(View.GONE, activity.findViewById(R.id.et_feedback).getVisibility());
        activity.findViewById(R.id.btn_rating_confirm).performClick();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The intent targets the market scheme with the app's own package name.
        assertEquals("market://details?id=" + activity.getPackageName(), store.getDataString());
    }
}
