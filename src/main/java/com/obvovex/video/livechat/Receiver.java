/*
 * Logs the referrer string extra of each received broadcast as a warning under the tag TEST; with
 * no extras or no such key it logs null.
 */
package com.obvovex.video.livechat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public class Receiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle extras = intent.getExtras();
        String referrer = extras == null ? null : extras.getString("referrer");
        Log.w("TEST", "Referrer is: " + referrer);
    }
}
