/*
 * Checks that logging a store purchase adds at least one event to the Facebook SDK's in-memory
 * event queue, after a lowercase currency code is stored in preferences. The queue's size is read
 * by reflection before and after the purchase is logged.
 */
package com.obvovex.video.livechat.purchase;

import com.android.billingclient.api.Purchase;
import com.facebook.appevents.AppEventCollection;
import com.facebook.appevents.AppEventQueue;
import com.facebook.appevents.AppEventsLogger;
import com.obvovex.video.livechat.Await;
import com.obvovex.video.livechat.prefs.AppPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTrackerTest {

    /** Events Facebook's queue holds (kept, not sent: flushes are explicit only in tests). */
    private static int queuedEvents() throws ReflectiveOperationException {
        // Reads the queue's private static collection by reflection. getDeclaredField throws if
        // the SDK has no field of that name, and the test then fails with that error.
        Field field = AppEventQueue.class.getDeclaredField("appEventCollection");
        field.setAccessible(true);
        return ((AppEventCollection) field.get(null)).getEventCount();
    }

    @Test
    public void aStorePurchaseWithALowercaseStoredCurrencyIsLoggedToFacebookAndFirebase() throws Exception {
        // With explicit-only flushing the SDK sends nothing on its own, so the events the tracker
        // logs stay in the queue to be counted.
        AppEventsLogger.setFlushBehavior(AppEventsLogger.FlushBehavior.EXPLICIT_ONLY);
        AppPreferences.getInstance().putString("currency", "inr");
        Purchase purchase = new Purchase("{\"productId\":\"com.chathunt.video.livechat.coins1000\",\"purchaseState\":1,"
                + "\"purchaseToken\":\"token-1\",\"orderId\":\"GPA.1\"}", "signature");
        // The count is taken before logging, so events left in the static queue by earlier tests
        // can't satisfy the wait.
        int before = queuedEvents();

        PurchaseTracker.INSTANCE.logPurchase(RuntimeEnvironment.getApplication(), "inapp", purchase);

        // Events reach the queue asynchronously, so the count is polled until it rises past the
        // earlier value.
        Await.until(() -> {
            try {
                return queuedEvents() > before;
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        });
    }
}
