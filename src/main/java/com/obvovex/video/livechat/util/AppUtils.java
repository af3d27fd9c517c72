/*
 * Static helpers with no state of their own; what they read comes from AppPreferences and
 * ObvoVexApplication.appContext. Device details come straight from the platform, and null becomes
 * "" so request bodies never carry null. Every screen opener except openPaymentScreen and rateApp
 * goes through start, which adds FLAG_ACTIVITY_NEW_TASK when the context is not an Activity, so a
 * service or the application context can call them. The permission checks request the whole group
 * as soon as one permission is missing and return false. The screen then carries on in its
 * permission result for the request code.
 */
package com.obvovex.video.livechat.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.obvovex.video.livechat.R;
import com.obvovex.video.livechat.activities.GoProActivity;
import com.obvovex.video.livechat.activities.MyProfileActivity;
import com.obvovex.video.livechat.activities.ObvoVexApplication;
import com.obvovex.video.livechat.activities.PaymentSuccessfulActivity;
import com.obvovex.video.livechat.activities.RatingActivity;
import com.obvovex.video.livechat.activities.WebViewActivity;
import com.obvovex.video.livechat.prefs.AppPreferences;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.text.DecimalFormat;
import java.util.Collections;
import java.util.Locale;

/**
 * Helpers the screens share: device details for the login calls, permissions, prices and flags,
 * and the screens that several others open (a profile, a call, the payment pages).
 */
public final class AppUtils {
    /** The request code of the camera and storage checks; the screens reopen the picker on it. */
    public static final int PERMISSION_REQUEST_CODE = 10;
    /**
     * Opened as an ACTION_VIEW intent by openSupport and openPaymentIssues, through openUrl.
     */
    public static final String SUPPORT_URL = "https://docs.example/support";
    public static final String PAYMENT_ISSUES_URL = "https://docs.example/payment-issues";

    private AppUtils() {
    }

    /**
     * Read from the AppPreferences singleton on every call, so the value follows a login or logout
     * with no copy kept here.
     */
    public static String getUserId() {
        return AppPreferences.getInstance().getUserId();
    }

    public static String getDeviceId(Context context) {
        // The settings provider can answer null; the caller gets "" instead.
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getDeviceModel() {
        // Maker and model are joined by one space: maker "Acme" and model "X1" give "Acme X1".
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    /** The device's first IPv4 address that is not loopback, or "". */
    public static String getIpAddress(Context context) {
        // Any failure while walking the interfaces ends the search with "", including a null
        // enumeration, on which Collections.list throws.
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(nif.getInetAddresses())) {
                    // The first match in enumeration order wins and IPv6 addresses are skipped, so
                    // a device with only IPv6 addresses gets "".
                    if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception ignored) {
        }
        return "";
    }

    /** 99.0 gives "99", 99.5 gives "99.5"; null gives "". */
    public static String formatPrice(Float price) {
        // Thousands are grouped and at most two decimals kept, with separators from the default
        // locale: 1234.5 gives "1,234.5", and 0.125 gives "0.12" under DecimalFormat's half-even
        // rounding.
        return price == null ? "" : new DecimalFormat("#,##0.##").format(price);
    }

    /** The flag drawable "flag_xx" for a country code; the globe when there is none. */
    public static int getFlagResource(String countryCode) {
        // The drawable is found by name at run time: "US" becomes "flag_us". A code with no such
        // drawable gets 0 from getIdentifier and falls through to the globe. Locale.ROOT keeps the
        // lowercasing the same whatever the device language.
        if (countryCode != null && !countryCode.isEmpty()) {
            Context context = ObvoVexApplication.appContext;
            int id = context.getResources().getIdentifier(
                    "flag_" + countryCode.toLowerCase(Locale.ROOT), "drawable", context.getPackageName());
            if (id != 0) return id;
        }
        return R.drawable.ic_public;
    }

    /** Opens a user's profile. */
    public static void startProfile(Context context, String firstName, String age, String gender,
                                    String location, String imageUrl, String userId) {
        // The values go under exactly these keys, so the profile screen has to read the same
        // names.
        Intent intent = new Intent(context, MyProfileActivity.class)
                .putExtra("id", userId)
                .putExtra("name", firstName)
                .putExtra("age", age)
                .putExtra("sex", gender)
                .putExtra("imgurl", imageUrl);
        start(context, intent);
    }

    /**
     * Places a video call: sends the invitation with the call's details to the peer; the call
     * screen opens when the invitation is sent.
     */
    public static void startVideoCall(String receiverUid, String videoCallId, String userId, String name,
                                      String img, String channelId, String myToken, String otherUserToken) {
        AppPreferences prefs = AppPreferences.getInstance();
        // Every text goes through nonNull, so the metadata from buildCallMeta holds no null. The
        // caller's own picture comes from the preference KEY_MY_IMAGE and its name from the stored
        // user name. The channel id is passed twice: inside the metadata and as the signal's
        // channel.
        CallUtils.INSTANCE.sendCallSignal(receiverUid,
                CallUtils.INSTANCE.buildCallMeta(prefs.getString("KEY_MY_IMAGE"), nonNull(img),
                        nonNull(prefs.getUserName()), nonNull(name), nonNull(userId), nonNull(videoCallId),
                        nonNull(channelId), nonNull(myToken), nonNull(otherUserToken)),
                nonNull(channelId));
    }

    /** Too few coins for a call or a message: the recharge popup. */
    public static void showInsufficientCoins(Activity activity, Integer coins, String purpose) {
        // The title and body are the fixed buy_coins and coin_feature strings.
        PopupDialogs.INSTANCE.showCoinRechargeDialog(activity, activity.getString(R.string.buy_coins),
                activity.getString(R.string.coin_feature), true);
    }

    /** The outcome of a payment: status "0" paid, "1" processing, "-2" pending, else failed. */
    public static void showPaymentStatus(Context context, String message, String status) {
        start(context, new Intent(context, PaymentSuccessfulActivity.class)
                .putExtra("status", status)
                .putExtra("message", message));
    }

    /** The payment page of a link payment, with the receipt to check afterwards. */
    public static void openPaymentPage(Context context, String link, Bundle extras) {
        Intent intent = new Intent(context, WebViewActivity.class).putExtra("WEB_URL", link);
        // The caller's extras are merged after WEB_URL, so a "WEB_URL" key among them replaces the
        // link.
        if (extras != null) intent.putExtras(extras);
        start(context, intent);
    }

    /** The coin packs and plans. */
    public static void openPaymentScreen(Activity activity) {
        // Needs an Activity and starts the screen directly, without start's new-task flag.
        activity.startActivity(new Intent(activity, GoProActivity.class));
    }

    public static void openUrl(Context context, String url) {
        // A null or empty link is ignored; any other string is parsed as it is.
        if (url == null || url.isEmpty()) return;
        start(context, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    public static void openSupport(Context context) {
        openUrl(context, SUPPORT_URL);
    }

    public static void openPaymentIssues(Context context) {
        openUrl(context, PAYMENT_ISSUES_URL);
    }

    /** Blurs a text, e.g. the name of a sender who is not revealed yet. */
    public static void applyBlur(TextView textView, BlurMaskFilter.Blur style) {
        // Hardware rendering does not draw BlurMaskFilter on older Android releases, so the view
        // switches to a software layer first.
        textView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        // The radius grows with the text: 42px text gives a 14px blur.
        float radius = textView.getTextSize() / 3;
        textView.getPaint().setMaskFilter(new BlurMaskFilter(radius, style));
    }

    /** A blurred copy of a picture: scaled down to a sixteenth and back up. */
    public static Bitmap blurBitmap(Context context, Bitmap bitmap) {
        // Each side keeps a sixteenth: 1080×1920 shrinks to 67×120. Math.max keeps at least one
        // pixel, so a 10×10 picture becomes 1×1.
        int width = Math.max(1, bitmap.getWidth() / 16);
        int height = Math.max(1, bitmap.getHeight() / 16);
        Bitmap small = Bitmap.createScaledBitmap(bitmap, width, height, true);
        // Filtering on the way back up smears the few pixels left into the blur; the result has
        // the input's size.
        return Bitmap.createScaledBitmap(small, bitmap.getWidth(), bitmap.getHeight(), true);
    }

    /** True when the camera may be used; else asks for it (request code 10). */
    public static boolean checkCameraPermission(Activity activity) {
        return checkAndRequest(activity, new String[]{Manifest.permission.CAMERA}, PERMISSION_REQUEST_CODE);
    }

    /** True when photos may be read and written; else asks for it (request code 10). */
    public static boolean checkStoragePermission(Activity activity) {
        return checkAndRequest(activity, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_REQUEST_CODE);
    }

    /** True when the permission is granted; else asks for it with the request code. */
    public static boolean checkAndRequestPermission(Activity activity, String permission, int requestCode) {
        return checkAndRequest(activity, new String[]{permission}, requestCode);
    }

    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }

    /** An incoming call may be taken unless a blocked call is on record. */
    public static boolean canAcceptCall() {
        // The stored blocked-call info is read fresh on each call, and any non-empty value refuses
        // the call.
        return AppPreferences.getInstance().getBlockedCallInfo().isEmpty();
    }

    /** The rating screen. */
    public static void rateApp(Activity activity) {
        activity.startActivity(new Intent(activity, RatingActivity.class));
    }

    /** The app's page in the store, to leave a rating. */
    public static void showRatingRequired(Activity activity) {
        openUrl(activity, "market://details?id=" + activity.getPackageName());
    }

    /**
     * Stops at the first missing permission but requests the whole array. The answer arrives later
     * in the Activity's permission result under requestCode, so false means "asked", not "denied".
     * An empty array returns true without asking.
     */
    private static boolean checkAndRequest(Activity activity, String[] permissions, int requestCode) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(activity, permissions, requestCode);
                return false;
            }
        }
        return true;
    }

    private static void start(Context context, Intent intent) {
        // Starting an activity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK, which is
        // why application and service contexts get the flag.
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    private static String nonNull(String value) {
        return value == null ? "" : value;
    }
}
