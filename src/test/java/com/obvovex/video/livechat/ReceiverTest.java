/*
 * Checks that an INSTALL_REFERRER broadcast aimed at this app's package leads to a "Referrer is:
 * …" entry under the TEST log tag. One test sends the referrer extra and one sends no extras. Each
 * test broadcasts, idles the main looper so the receiver runs, then searches ShadowLog.
 */
package com.obvovex.video.livechat;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ReceiverTest {
    @Test
    public void theInstallReferrerBroadcastIsLogged() {
        // setPackage limits delivery to this app's receivers; the referrer string must reappear
        // verbatim in the log message.
        Intent broadcast = new Intent("com.android.vending.INSTALL_REFERRER")
                .setPackage(RuntimeEnvironment.getApplication().getPackageName())
                .putExtra("referrer", "utm_source=store&utm_campaign=spring");
        RuntimeEnvironment.getApplication().sendBroadcast(broadcast);
        // Broadcasts are delivered through the main looper, so nothing is logged until it idles.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(logged());
    }

    @Test
    public void aBroadcastWithNoExtrasLogsANullReferrer() {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
                .setPackage(RuntimeEnvironment.getApplication().getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        // With no extras the receiver is expected to log the literal text "null" rather than fail.
        assertTrue(ShadowLog.getLogsForTag("TEST").stream().anyMatch(log -> log.msg.equals("Referrer is: null")));
    }

    private static boolean logged() {
        return ShadowLog.getLogsForTag("TEST").stream()
                .anyMatch(log -> log.msg.equals("Referrer is: utm_source=store&utm_campaign=spring"));
    }
}
