/*
 * Subclasses inherit the protected login fields and call these helpers. Every connectivity alias
 * ends in isNetworkAvailable, and both coin paths end in the same recharge popup.
 */
package com.obvovex.video.livechat.activities;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import androidx.appcompat.app.AppCompatActivity;

import com.obvovex.video.livechat.R;
import com.obvovex.video.livechat.util.PopupDialogs;
import com.obvovex.video.livechat.util.ToastUtil;

/**
 * What the app's screens share: the network check, the low-coins popup, and the details a login
 * flow collects on its way (names, e-mail, account ids).
 */
public class BaseActivity extends AppCompatActivity {
    /**
     * Protected with no accessors, so only this class, its subclasses and its package reach them;
     * all start null.
     */
    protected String accountId;
    protected String facebookPictureUrl;
    protected String avatarUrl;
    protected String email;
    protected String firstName;
    protected String lastName;
    protected String userFirstName;
    protected String userLastName;
    protected String userName;
    protected String gender;
    protected String deviceId;

    public boolean isNetworkAvailable() {
        ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null ConnectivityManager and no active network both count as offline.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * isNetworkConnected, isOnline and isInternetAvailable all return isNetworkAvailable's answer,
     * so only that one method needs changing.
     */
    public boolean isNetworkConnected() {
        return isNetworkAvailable();
    }

    public boolean isOnline() {
        return isNetworkAvailable();
    }

    public boolean isInternetAvailable() {
        return isNetworkAvailable();
    }

    /** Too few coins (a call needs 40): the recharge popup. */
    public void showLowCoinsDialog(int coins) {
        PopupDialogs.INSTANCE.showCoinRechargeDialog(this, getString(R.string.buy_coins),
                getString(R.string.coin_feature), true);
    }

    /** A call can't start for want of coins. */
    public void showNoPartnerError(Integer coins) {
        // A null count becomes 0 before showLowCoinsDialog is called.
        showLowCoinsDialog(coins == null ? 0 : coins);
    }

    /** An incoming call that may not be taken. */
    public void onCallBlocked(String blockedCallInfo) {
        ToastUtil.INSTANCE.showToast(blockedCallInfo);
        // finish() follows the toast, so the screen closes once the message is queued.
        finish();
    }
}
