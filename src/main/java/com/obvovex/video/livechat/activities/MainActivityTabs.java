/*
 * Hosts the main tabbed screen. It has a toolbar with the profile image and coin and message
 * limits, a navigation drawer, bottom tabs that swap fragments in one container, and an
 * online/offline switch. On each resume with network it fetches the user's home data with Volley,
 * parses it with Gson on a worker thread into userHome, then writes it to AppPreferences and the
 * header views on the main thread. On start it checks the required permissions; when they are held
 * it reads the last known or one fresh location, reverse-geocodes it off the main thread and posts
 * the address to the server. EventBus events, registered in onCreate and dropped in onDestroy,
 * open call-related screens, set which login options the login dialog offers, and record RTM
 * registration. A shared popup flag in AppPreferences gates the login and low-coin dialogs and is
 * set back to true when the activity is destroyed.
 */
package com.obvovex.video.livechat.activities;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.obvovex.common.models.StatusMessageModel;
import com.obvovex.video.livechat.ApiConstants;
import com.obvovex.video.livechat.R;
import com.obvovex.video.livechat.find.FindFragment;
import com.obvovex.video.livechat.model.ReportProfile.ReportResponseModel;
import com.obvovex.video.livechat.model.UserHomeData.UserHomeBean;
import com.obvovex.video.livechat.interfaces.NavigationDrawerCallbacks;
import com.obvovex.video.livechat.prefs.AppPreferences;
import com.obvovex.video.livechat.service.ApiClientFactory;
import com.obvovex.video.livechat.service.BundleWrapper;
import com.obvovex.video.livechat.service.LoginOptionEvent;
import com.obvovex.video.livechat.util.AppUtils;
import com.obvovex.video.livechat.util.GoProExtras;
import com.obvovex.video.livechat.util.LocaleHelper;
import com.obvovex.video.livechat.util.PopupDialogs;
import com.obvovex.video.livechat.util.ToastUtil;
import com.obvovex.video.livechat.util.UserUtils;
import com.obvovex.video.livechat.work.StartVideoCallServiceWork;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.Task;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.Gson;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kotlin.Unit;

import app.common.ImageLoader;
import lib.base.common.events.CallDurationEvent;
import lib.base.common.events.PartnerNotAvailableEvent;
import lib.base.common.events.RtmRegisteredEvent;
import lib.base.common.utils.ApiCallback;
import lib.base.common.utils.permission.PermissionChecker;
import base.sdk.call.manager.CallManagerProvider;
import sdk.chat.client.engine.RtcEngineHelper;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Implements the drawer callback so the navigation drawer fragment can report item taps to
 * onNavigationDrawerItemSelected.
 */
public class MainActivityTabs extends BaseActivity implements
        NavigationDrawerCallbacks {
    /**
     * Hold the coin count, remaining message count and coin cost per message as text. They are set
     * from the home response in UserHomeTask.onPostExecute and copied into AppPreferences;
     * messageText keeps its previous value when a response has no message count.
     */
    public String coinText, messageText, coinPerMessageText;
    public Toolbar toolbar;
    public ImageView profileImage;
    private RelativeLayout headerFragment;
    private View headerView;
    private TextView goProText;
    private TextView toolbarGoPro;
    private TextView contactLimitText, chatLimitText;
    private LinearLayout messagesLimitLayout, coinsLayout;
    private SwitchCompat onlineSwitch;
    private TextView randomChatTab, discoverTab, messagesTab, freeCoinsTab;
    private View randomChatIndicator, discoverIndicator, messagesIndicator, freeCoinsIndicator;
    private TextView onlineStatusText;
    private NavigationDrawerFragment navigationDrawer;
    private DrawerLayout drawerLayout;
    private String locality;
    private String postalCode;
    private String countryCode;
    private String subLocality;
    private String adminArea;
    private String subAdminArea;
    private String countryName;

    /**
     * Fragment last placed in frame_container by one of the tab methods; onBackPressed casts it to
     * DiscoverFragment to reach its country list.
     */
    Fragment currentFragment;
    private FragmentManager fragmentManager;
    /**
     * All five must be held for checkPermissions to go straight to the location lookup; the same
     * array is requested again with request code 1 from the permission dialogs.
     */
    private final String[] requiredPermissions = {"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE",
            "android.permission.ACCESS_FINE_LOCATION", "android.permission.RECORD_AUDIO", "android.permission.CAMERA"};

    /**
     * Created in onCreate. Requests are tagged with the activity so onDestroy can cancel them
     * before stopping the queue.
     */
    private RequestQueue volleyQueue;
    private ProgressDialog progressDialog;

    /**
     * Written on a worker thread by UserHomeTask.doInBackground and read in onPostExecute on the
     * main thread, which AsyncTask runs only after the background step has returned.
     */
    private UserHomeBean userHome;
    private String planName;
    private RelativeLayout freeCoinsLayout;
    private TextView freeCoinsTitle;
    private TextView freeCoinsDescription;
    private TextView freeCoinsDisclaimer;
    /**
     * Single reusable permission dialog built by createAlertDialog in onCreate. checkPermissions
     * and showPermissionDialog both use it, so it must exist before onStart, which the activity
     * lifecycle guarantees.
     */
    private Dialog alertDialog;
    private String startScreen;
    /**
     * Request code for the coarse and fine location request; onRequestPermissionsResult tells it
     * apart from code 1, which is used for the full permission set.
     */
    int permissionRequestCode = 44;
    private Bundle intentExtras;
    /**
     * True for three seconds after a first back press; a second press inside that window exits.
     */
    private Boolean exitPending = false;
    /**
     * Set from the home response; while true, profile taps and the profile tab open the
     * login-options dialog instead of the account screen.
     */
    private Boolean isGuest = false;
    /**
     * Set by RtmRegisteredEvent; while true updateFcmToken returns without doing anything.
     */
    private Boolean rtmRegistered = false;
    /**
     * Filled by the sticky LoginOptionEvent. showLoginOptionsDialog shows a login row only when
     * its flag is non-null and true, so every row stays hidden until the event has been delivered.
     */
    private Boolean facebookLoginVisible = false;
    private Boolean googleLoginVisible = false;
    private Boolean emailLoginVisible = false;
    private FirebaseAnalytics firebaseAnalytics;
    private BottomNavigationView bottomNavigation;

    /**
     * Kept in a field so one listener instance is handed to the bottom navigation in onCreate; it
     * only forwards to onNavigationItemSelected.
     */
    private final BottomNavigationView.OnNavigationItemSelectedListener navigationListener = item -> onNavigationItemSelected(item);

    /**
     * Runs on every onStart. The shared dialog is dismissed first so a permission prompt from an
     * earlier round does not stay on screen. With all required permissions it moves on to the
     * location lookup; otherwise it shows the ask-permission dialog.
     */
    private void checkPermissions() {
        if (alertDialog.isShowing()) {
            alertDialog.dismiss();
        }
        if (PermissionChecker.hasPermissions(this, requiredPermissions)) {
            fetchLastLocation();
        } else {
            // The callback is a Kotlin function returning Unit, so the lambda returns null after
            // handing the answer to onPermissionRequestResult.
            PopupDialogs.INSTANCE.showAskPermissionDialog(this, permissionGiven -> {
                onPermissionRequestResult(permissionGiven);
                return null;
            });
        }
    }

    /**
     * Posts the geocoded address and coordinates to the server through Retrofit. Neither a reply
     * nor a failure changes any state here, so the report is a one-way notice that is not retried.
     */
    private void sendLocationReport(final String countryCode, final String postalCode, final String countryName,
                                    final String locality, final String subLocality, final String adminArea, final String subAdminArea,
                                    final String latitude, final String longitude) {
        ApiClientFactory.createApiService().updateUserLocation(countryCode, postalCode, countryName, locality, subLocality, adminArea, subAdminArea,
                latitude, longitude)
                .enqueue(new Callback<ReportResponseModel>() {
                    @Override
                    public void onResponse(Call<ReportResponseModel> call, Response<ReportResponseModel> response) {
                        if (response != null) {
                            response.isSuccessful();
                        }
                    }

                    @Override
                    public void onFailure(Call<ReportResponseModel> call, Throwable t) {

                    }
                });
    }

    /**
     * Both coarse and fine must be granted (0 is PackageManager.PERMISSION_GRANTED); holding only
     * one makes fetchLastLocation request both again.
     */
    private boolean hasLocationPermission() {
        return (ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_COARSE_LOCATION") == 0 &&
                ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION") == 0);
    }

    /**
     * Receives the fix from requestLocationUpdates, which asks for a single update, and hands it
     * to reverseGeocode on a worker thread.
     */
    private LocationCallback locationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            Location location = locationResult.getLastLocation();

            // The geocoder may block on the network, so it runs off the main thread.
            AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> reverseGeocode(location));
        }
    };

    /**
     * Created in onCreate and again in requestLocationUpdates; onDestroy uses it to remove
     * locationCallback.
     */
    FusedLocationProviderClient locationClient;

    /**
     * Used only when no cached location is available. High accuracy with numUpdates set to 1 makes
     * the provider deliver a single fix and stop; the 5 ms interval and zero fastest interval ask
     * for that fix as soon as possible. Results arrive on the calling thread's looper, here the
     * main thread.
     */
    @SuppressLint("MissingPermission")
    private void requestLocationUpdates() {
        LocationRequest locationRequest = new LocationRequest();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        locationRequest.setInterval(5);
        locationRequest.setFastestInterval(0L);
        locationRequest.setNumUpdates(1);

        locationClient = LocationServices.getFusedLocationProviderClient(this);
        locationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.myLooper());
    }

    /**
     * Uses permissionRequestCode so onRequestPermissionsResult can restart the lookup when the
     * answer comes back.
     */
    private void requestLocationPermission() {
        ActivityCompat.requestPermissions(this,
                new String[]{
                        "android.permission.ACCESS_COARSE_LOCATION",
                        "android.permission.ACCESS_FINE_LOCATION"
                }, permissionRequestCode);
    }

    /**
     * Entry point of the location flow: permission check, then provider check, then the cached
     * location. When neither GPS nor the network provider is on, a toast is shown and the system
     * location settings open; the lookup only runs again through checkPermissions on a later
     * onStart.
     */
    @SuppressLint("MissingPermission")
    private void fetchLastLocation() {
        if (hasLocationPermission()) {
            if (isLocationEnabled()) {
                // The completed task is handled by onLastLocation, which falls back to one fresh
                // update when there is no cached fix.
                locationClient.getLastLocation().addOnCompleteListener(task -> onLastLocation(task));
            } else {
                ToastUtil.INSTANCE.showToast("Please turn on your location...");
                startActivity(new Intent(
                        android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            }
        } else {
            requestLocationPermission();
        }
    }

    /**
     * Runs on a worker thread because Geocoder.getFromLocation can block. It asks for at most one
     * address; an empty list sends nothing. The address parts and coordinates are kept in fields
     * and then reported. Any exception, such as the IOException the geocoder throws when its
     * service is unreachable, is printed and the report is skipped.
     */
    private void reverseGeocode(Location location) {
        try {
            Geocoder geocoder = new Geocoder(this, Locale.getDefault());
            try {
                List<Address> geocode = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);

                if (geocode.size() > 0) {
                    countryCode = geocode.get(0).getCountryCode();
                    postalCode = geocode.get(0).getPostalCode();
                    countryName = geocode.get(0).getCountryName();
                    locality = geocode.get(0).getLocality();
                    subLocality = geocode.get(0).getSubLocality();
                    adminArea = geocode.get(0).getAdminArea();
                    subAdminArea = geocode.get(0).getSubAdminArea();
                    // The coordinates reported are those of the matched address, not the raw fix.
                    latitude = geocode.get(0).getLatitude();
                    longitude = geocode.get(0).getLongitude();
                    sendLocationReport(countryCode, postalCode, countryName, locality, subLocality, adminArea,
                            subAdminArea, String.valueOf(latitude), String.valueOf(longitude));
                }
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Last coordinates written by reverseGeocode on the worker thread.
     */
    private double latitude, longitude;

    /**
     * Updates the label at once, then tells the server. The saved preference changes only on
     * success, so it holds the last status a server call here accepted. On failure the switch
     * listener is detached before refreshOnlineSwitch(false) resets the switch from the saved
     * value, so that reset does not call back into this method; refreshOnlineSwitch attaches the
     * listener again at its end.
     */
    private void setOnlineStatus(final int status) {
        updateOnlineText(status);
        ApiClientFactory.createApiService().updateStatus(status).enqueue(new ApiCallback<StatusMessageModel>() {
            @Override
            public void onError(Call<StatusMessageModel> call, Throwable t) {
                onlineSwitch.setOnCheckedChangeListener(null);
                refreshOnlineSwitch(false);
            }

            @Override
            public void onSuccess(Call<StatusMessageModel> call, Response<StatusMessageModel> response) {
                AppPreferences.getInstance().putInt("KEY_ONLINE_STATUS", status);
            }
        });
    }

    private void openMyAccount() {
        startActivity(new Intent(MainActivityTabs.this, MyAccountActivity.class));
    }

    /**
     * Opens this app's system details page; it is reached from the permission dialog when no
     * permission can be asked for again, so the user can grant them there.
     */
    private void openAppSettings() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", getPackageName(), null);
        intent.setData(uri);
        startActivity(intent);
    }

    /**
     * Pushes the saved FCM token to the call engine. It stops early when RTM is already
     * registered, when no engine is available, or when no token has been saved, so calls from
     * onCreate and after each home response only act once all three conditions allow.
     */
    private void updateFcmToken() {
        if (rtmRegistered) {
            return;
        }
        RtcEngineHelper callManager = CallManagerProvider.getRtcEngineHelper(getApplication());

        if (callManager == null) {
            return;
        }

        String fcmToken = AppPreferences.getInstance().getString("FCM_TOKEN");
        if (TextUtils.isEmpty(fcmToken)) {
            return;
        }
        callManager.updateToken(fcmToken);
    }

    /**
     * 0 means offline; any other value, for example 1 or a saved 2, shows online in white.
     */
    private void updateOnlineText(int status) {
        if (status == 0) {
            onlineStatusText.setText(getString(R.string.offline));
            onlineStatusText.setTextColor(ContextCompat.getColor(this, R.color.black));
        } else {
            onlineStatusText.setText(getString(R.string.online));
            onlineStatusText.setTextColor(ContextCompat.getColor(this, R.color.white));
        }
    }

    /**
     * Restores the switch from the saved status. setChecked runs before the listener is attached,
     * so restoring does not fire onOnlineSwitchChanged. With setServer true the saved value is
     * sent to the server reduced to 0 or 1; a saved 3, for example, sends 1.
     */
    private void refreshOnlineSwitch(boolean setServer) {
        int status = AppPreferences.getInstance().getInt("KEY_ONLINE_STATUS");
        onlineSwitch.setChecked(status != 0);
        updateOnlineText(status);
        if (setServer) {
            setOnlineStatus(status == 0 ? 0 : 1);
        }
        onlineSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> onOnlineSwitchChanged(buttonView, isChecked));
    }

    /**
     * Builds the title-less, non-cancellable permission dialog once; showPermissionDialog fills
     * its texts and buttons for each use. Back presses and outside taps do not close it, only its
     * buttons do.
     */
    private void createAlertDialog() {
        alertDialog = new Dialog(MainActivityTabs.this);
        alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        alertDialog.setContentView(R.layout.alert_popup);
        alertDialog.setCancelable(false);
        alertDialog.setCanceledOnTouchOutside(false);
    }

    /**
     * True when either the GPS or the network provider is enabled.
     */
    private boolean isLocationEnabled() {
        LocationManager locationManager = (LocationManager) getSystemService(
                Context.LOCATION_SERVICE);
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    /**
     * Called from the ask-permission dialog. Acceptance goes on to the system request with code 1;
     * refusal shows the explanatory dialog with its allow button. Returns null for the Unit the
     * Kotlin callback expects.
     */
    private Unit onPermissionRequestResult(Boolean permissionGiven) {
        if (permissionGiven) {
            AppUtils.requestPermissions(this, requiredPermissions, 1);
        } else {
            showPermissionDialog(true);
        }
        return null;
    }

    /**
     * Volley success path, on the main thread. The JSON object is turned back into text and parsed
     * on the thread pool by UserHomeTask, whose onPostExecute fills the UI.
     */
    private void onUserDataLoaded(JSONObject response) {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        UserHomeTask userHomeTask = new UserHomeTask();
        userHomeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, String.valueOf(response));
    }

    /**
     * Chooses the message by the error's toString text. Throwable.toString is the class name alone
     * only when there is no message, so the timeout and server checks, using equals, match only
     * message-less errors; the no-connection check uses contains and also matches when a message
     * follows the name. Other errors only close the progress dialog.
     */
    private void onUserHomeError(VolleyError error) {
        if (progressDialog != null) progressDialog.dismiss();
        try {
            if (error != null) {
                if (error.toString().equals("com.android.volley.TimeoutError") ||
                        error.toString().equals("com.android.volley.ServerError")) {
                    ToastUtil.INSTANCE.showToast(getResources().getString(R.string.server));
                } else if (error.toString().contains("com.android.volley.NoConnectionError")) {
                    ToastUtil.INSTANCE.showToast(getResources().getString(R.string.internet));
                }
            }
        } catch (Exception ignore) {}
    }

    /**
     * With no cached fix one fresh update is requested; otherwise the cached fix is geocoded on a
     * worker thread.
     */
    private void onLastLocation(Task task) {
        // A failed task has no result to read; it counts as no cached location.
        Location location = task.isSuccessful() ? (Location) task.getResult() : null;
        if (location == null) {
            requestLocationUpdates();
        } else {
            AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> reverseGeocode(location));
        }
    }

    /**
     * Checked maps to status 1, unchecked to 0.
     */
    private void onOnlineSwitchChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            setOnlineStatus(1);
        } else {
            setOnlineStatus(0);
        }
    }

    /**
     * The three login handlers share one rule: without network a toast is shown; with the terms
     * checkbox unticked a reminder is shown and the dialog stays open; only with it ticked is the
     * popup flag cleared, the login screen opened and the dialog closed.
     */
    private void onFacebookLoginClick(final CheckBox checkBox, final Dialog dialog, View view) {
        if (!isNetworkAvailable()) {
            ToastUtil.INSTANCE.showToast(getResources().getString(R.string.internet));
        } else if (checkBox.isChecked()) {
            AppPreferences.getInstance().setShowPopup(false);
            Intent facebookIntent = new Intent(MainActivityTabs.this, FacebookActivity.class);
            startActivity(facebookIntent);
            dialog.dismiss();
        } else {
            ToastUtil.INSTANCE.showToast(getString(R.string.check_conditions));
        }
    }

    /**
     * Same checks as the Facebook handler; this one opens Login with the extra guest_reLogin set
     * to true.
     */
    private void onGoogleLoginClick(final CheckBox checkBox, final Dialog dialog, View view) {
        if (!isNetworkAvailable()) {
            ToastUtil.INSTANCE.showToast(getResources().getString(R.string.internet));
        } else if (checkBox.isChecked()) {
            AppPreferences.getInstance().setShowPopup(false);
            Intent googleIntent = new Intent(MainActivityTabs.this, Login.class);
            googleIntent.putExtra("guest_reLogin", true);
            startActivity(googleIntent);
            dialog.dismiss();
        } else {
            ToastUtil.INSTANCE.showToast(getString(R.string.check_conditions));
        }
    }

    /**
     * Same checks again, opening the email login screen.
     */
    private void onEmailLoginClick(final CheckBox checkBox, final Dialog dialog, View view) {
        if (!isNetworkAvailable()) {
            ToastUtil.INSTANCE.showToast(getResources().getString(R.string.internet));
        } else if (checkBox.isChecked()) {
            AppPreferences.getInstance().setShowPopup(false);
            Intent manualIntent = new Intent(
                    MainActivityTabs.this, LoginWithEmail.class);
            startActivity(manualIntent);
            dialog.dismiss();
        } else {
            ToastUtil.INSTANCE.showToast(getString(R.string.check_conditions));
        }
    }

    /**
     * Shows the offer wall, hides the caution text, shows the free-coins header and logs a
     * screen_view event to Firebase Analytics. It leaves the top tab labels and indicators as they
     * were.
     */
    private void showFreeCoinsTab() {
        goProText.setVisibility(View.GONE);
        freeCoinsLayout.setVisibility(View.VISIBLE);
        fragmentManager = getSupportFragmentManager();
        currentFragment = new OfferWallFragment();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.replace(R.id.frame_container, currentFragment);
        // Each call creates a new fragment and pushes another back stack entry named OFFERS.
        ft.addToBackStack("OFFERS");
        ft.commit();

        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, "Offer Screen Tab Open");
        bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "OfferWallFragment");

        // Send screen to Firebase analytics
        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle);
    }

    /**
     * Returning true makes the bottom bar mark the item as selected; an unknown id returns false,
     * so that item is not selected. The profile item opens the login dialog for guests and the
     * account screen for everyone else.
     */
    private boolean onNavigationItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.navigation_recommended:
                showDiscoverTab();
                return true;
            case R.id.navigation_message:
                showMessagesTab();
                return true;
            case R.id.free_coins:
                showFreeCoinsTab();
                return true;
            case R.id.navigation_profile:
                if (isGuest) {
                    showLoginOptionsDialog(null);
                } else {
                    openMyAccount();
                }
                return true;
        }
        return false;
    }

    //============ Bottom tabs selection ======================
    private void showRandomChatTab() {
        // Each tab method colors its own label white and shows its indicator, colors the others
        // with the accent color and hides theirs, shows the caution text, hides the free-coins
        // header and puts a new fragment in frame_container. Every switch pushes a named back
        // stack entry.
        randomChatTab.setTextColor(ContextCompat.getColor(this, R.color.white));
        discoverTab.setTextColor(ContextCompat.getColor(this, R.color.colorAccent));
        messagesTab.setTextColor(ContextCompat.getColor(this, R.color.colorAccent));
        freeCoinsTab.setTextColor(ContextCompat.getColor(this, R.color.colorAccent));


        randomChatIndicator.setVisibility(View.VISIBLE);
        discoverIndicator.setVisibility(View.GONE);
        messagesIndicator.setVisibility(View.GONE);
        freeCoinsIndicator.setVisibility(View.GONE);

        // The caution text is shown here; a later home response may hide it again when the server
        // sends no caution.
        goProText.setVisibility(View.VISIBLE);
        freeCoinsLayout.setVisibility(View.GONE);
        fragmentManager = getSupportFragmentManager();
        // currentFragment is updated so onBackPressed works on the fragment now on screen.
        currentFragment = new FindFragment();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.replace(R.id.frame_container, currentFragment);
        ft.addToBackStack("RANDOM CHAT");
        ft.commit();
    }

    //===========================================================
    private void showDiscoverTab() {
        // Default tab: onCreate falls back to it when no tab indicator is visible.
        randomChatTab.setTextColor(ContextCompat.getColor(this, R.color.colorAccent));
        messagesTab.setTextColor(ContextCompat.getColor(this, R.color.colorAccent));
        freeCoinsTab.setTextColor(ContextCompat.getColor(this, R.color.colorAccent));
        discoverTab.setTextColor(ContextCompat.getColor(this, R.color.white));

        randomChatIndicator.setVisibility(View.GONE);
        discoverIndicator.setVisibility(View.VISIBLE);
        messagesIndicator.setVisibility(View.GONE);
        freeCoinsIndicator.setVisibility(View.GONE);

        goProText.setVisibility(View.VISIBLE);
        freeCoinsLayout.setVisibility(View.GONE);
        fragmentManager = getSupportFragmentManager();
        // DiscoverFragment is the only fragment type onBackPressed inspects.
        currentFragment = new DiscoverFragment();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.replace(R.id.frame_container, currentFragment);
        ft.addToBackStack("DISCOVER");
        ft.commit();
    }

    private void onRandomChatTabClick(View view) {
        showRandomChatTab();
    }

    private void showMessagesTab() {
        randomChatTab.setTextColor(ContextCompat.getColor(this, R.color.colorAccent));
        discoverTab.setTextColor(ContextCompat.getColor(this, R.color.colorAccent));
        freeCoinsTab.setTextColor(ContextCompat.getColor(this, R.color.colorAccent));
        messagesTab.setTextColor(ContextCompat.getColor(this, R.color.white));

        randomChatIndicator.setVisibility(View.GONE);
        discoverIndicator.setVisibility(View.GONE);
        freeCoinsIndicator.setVisibility(View.GONE);
        messagesIndicator.setVisibility(View.VISIBLE);

        goProText.setVisibility(View.VISIBLE);
        freeCoinsLayout.setVisibility(View.GONE);
        fragmentManager = getSupportFragmentManager();
        // The messages tab shows FavoritesFragment.
        currentFragment = new FavoritesFragment();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.replace(R.id.frame_container, currentFragment);
        ft.addToBackStack("MESSAGES");
        ft.commit();
    }

    private void onDiscoverTabClick(View view) {
        showDiscoverTab();
    }

    private void onMessagesTabClick(View view) {
        showMessagesTab();
    }

    /**
     * Same guest rule as the profile tab in the bottom bar.
     */
    private void onProfileClick(View view) {
        if (isGuest) showLoginOptionsDialog(null);
        else openMyAccount();
    }

    private void onHeaderGoProClick(View view) {
        startActivity(new Intent(this, GoProActivity.class));
    }

    /**
     * Coin and message-limit taps both open the purchase screen with the limits source; a tap on
     * the caution text uses the caution source instead.
     */
    private void onCoinsClick(View view) {
        Intent resultintent = new Intent(MainActivityTabs.this, GoProActivity.class);
        resultintent.putExtra(GoProExtras.KEY_SOURCE, GoProExtras.SOURCE_LIMITS);
        startActivity(resultintent);
    }

    private void onMessagesLimitClick(View view) {
        Intent resultintent = new Intent(MainActivityTabs.this, GoProActivity.class);
        resultintent.putExtra(GoProExtras.KEY_SOURCE, GoProExtras.SOURCE_LIMITS);
        startActivity(resultintent);
    }

    private void onGoProTextClick(View view) {
        Intent resultintent = new Intent(MainActivityTabs.this, GoProActivity.class);
        resultintent.putExtra(GoProExtras.KEY_SOURCE, GoProExtras.SOURCE_CAUTION);
        startActivity(resultintent);
    }

    /**
     * Closes the explanation and asks for the full permission set again with code 1, whose answer
     * comes back through onRequestPermissionsResult.
     */
    private void onAllowPermissionClick(View view) {
        alertDialog.dismiss();
        AppUtils.requestPermissions(MainActivityTabs.this, requiredPermissions, 1);
    }

    /**
     * With needToHandlePermission true the user refused while still able to be asked, so the
     * activity closes. With false, a denial left no permission with a rationale to show, so the
     * button opens the app's settings page instead. Any exception is printed and the dialog stays
     * as it is.
     */
    private void onPermissionDeniedClick(boolean needToHandlePermission, View view) {
        try {
            if (needToHandlePermission) {
                alertDialog.dismiss();
                finish();
            } else {
                openAppSettings();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Builds a new dialog on each call. A null or empty popup uses the default title; otherwise
     * the server's text is the title. Login rows follow the flags set by the sticky
     * LoginOptionEvent. Outside taps do not close it; the cancel icon does and also clears the
     * popup flag, so the automatic guest prompt is not shown again until onDestroy resets the
     * flag.
     */
    public void showLoginOptionsDialog(String popup) {
        final Dialog dialog = new Dialog(MainActivityTabs.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.dialog_login_option);
        dialog.setCanceledOnTouchOutside(false);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        final TextView titleText = dialog.findViewById(R.id.popup_login_txt);

        if (popup == null || popup.equals("")) {
            titleText.setText(getString(R.string.fb_popup_msg_title));
        } else {
            titleText.setText(popup);
        }

        final ImageView cancelPop = dialog.findViewById(R.id.cancel_popup);
        final LinearLayout dialog_with_facebook = dialog.findViewById(R.id.dialog_login_with_facebook);
        final LinearLayout dialog_with_google = dialog.findViewById(R.id.dialog_login_with_google);
        final LinearLayout dialog_with_manual = dialog.findViewById(R.id.dialog_login_with_email);

        final CheckBox checkBox = dialog.findViewById(R.id.disclaimer_checkbox);
        TextView disclaimerLink = dialog.findViewById(R.id.disclaimer);
        try {
            // The disclaimer is built piece by piece, and span offsets come from the growing
            // length. The prefix is 70 characters long, so after the 14-character Terms of usage
            // is appended the clickable span covers 70 to 84.
            SpannableStringBuilder ss =
                    new SpannableStringBuilder("By logging into our platform, you agree to have read and accepted our ");

            ss.append("Terms of usage");
            int spanColor = getResources().getColor(R.color.WhiteSmoke);
            ss.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://legal.example/terms"));
                    startActivity(browserIntent);
                }
            }, ss.length() - 14, ss.length(), 0);
            // Colors the terms link from offset 70, the end of the prefix, to the current end.
            ss.setSpan(new ForegroundColorSpan(spanColor), 70, ss.length(), 0);

            ss.append(" and ");
            ss.setSpan(new ForegroundColorSpan(Color.WHITE), 88, ss.length(), 0);

            ss.append("Privacy Policy");
            ss.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://legal.example/privacy"));
                    startActivity(browserIntent);
                }
            }, ss.length() - 15, ss.length(), 0);
            ss.setSpan(new ForegroundColorSpan(spanColor), 88, ss.length(), 0);
            // LinkMovementMethod is what passes taps on a ClickableSpan to its onClick; without it
            // the links would not respond.
            disclaimerLink.setMovementMethod(LinkMovementMethod.getInstance());
            disclaimerLink.setText(ss, TextView.BufferType.SPANNABLE);
        } catch (Exception e) {
            // If building the text fails, the error is printed and the dialog is still shown.
            e.printStackTrace();
        }
        // The flags are boxed Booleans, so null is checked first and treated as hidden.
        if (facebookLoginVisible != null && facebookLoginVisible) {
            dialog_with_facebook.setVisibility(View.VISIBLE);
        } else {
            dialog_with_facebook.setVisibility(View.GONE);
        }

        if (googleLoginVisible != null && googleLoginVisible) {
            dialog_with_google.setVisibility(View.VISIBLE);
        } else {
            dialog_with_google.setVisibility(View.GONE);
        }

        if (emailLoginVisible != null && emailLoginVisible) {
            dialog_with_manual.setVisibility(View.VISIBLE);
        } else {
            dialog_with_manual.setVisibility(View.GONE);
        }
        // Each row checks network and the terms checkbox again when it is tapped.
        dialog_with_facebook.setOnClickListener(v -> onFacebookLoginClick(checkBox, dialog, v));
        dialog_with_google.setOnClickListener(v -> onGoogleLoginClick(checkBox, dialog, v));
        dialog_with_manual.setOnClickListener(v -> onEmailLoginClick(checkBox, dialog, v));
        cancelPop.setOnClickListener(v -> {
            AppPreferences.getInstance().setShowPopup(false);
            try {
                dialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        dialog.show();
    }

    /**
     * Fills the shared alert dialog for one of two cases. With needToHandlePermission true it
     * explains the need and shows both the allow and refuse buttons; with false it shows the
     * ask-again message with a single OK that leads to app settings. Both listeners are set again
     * on every call, so the buttons act on the case from the latest call.
     */
    public void showPermissionDialog(boolean needToHandlePermission) {

        TextView tvTitle = alertDialog.findViewById(R.id.popup_title);
        TextView tvMsg = alertDialog.findViewById(R.id.popup_txt);
        TextView btnGive = alertDialog.findViewById(R.id.dialogButtonYes);
        TextView btnNo = alertDialog.findViewById(R.id.dialogButtonNo);
        tvTitle.setText(R.string.alert);

        if (needToHandlePermission) {
            tvMsg.setText(R.string.permission_msg);
            btnGive.setText(R.string.permission_yes);
            btnNo.setText(R.string.permission_no);
            btnGive.setVisibility(View.VISIBLE);
        } else {
            tvMsg.setText(R.string.permission_msg_again);
            btnNo.setText(R.string.ok);
            btnGive.setVisibility(View.GONE);
        }
        btnGive.setOnClickListener(v -> onAllowPermissionClick(v));
        btnNo.setOnClickListener(v -> onPermissionDeniedClick(needToHandlePermission, v));
        alertDialog.show();
    }

    /**
     * Called from onResume with the home URL. Without a saved FCM token the activity finishes
     * instead of loading, since the token is part of the request. For a URL ending in /home and
     * token abc the request goes to /home?token=abc.
     */
    public void onUserHome(String url) {
        if (progressDialog != null) {
            progressDialog.show();
        }

        String fcmToken = AppPreferences.getAppInstance().getString("FCM_TOKEN");
        if (TextUtils.isEmpty(fcmToken)) {
            finish();
            return;
        }

        String endpoint = url + "?token=" + fcmToken;

        JsonHeadersRequest jsonObjReq = new JsonHeadersRequest(Request.Method.GET, endpoint, null,
                this::onUserDataLoaded,
                error -> onUserHomeError(error)) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                // Volley asks for headers when the request is sent, so the user id is read at that
                // moment, not when the request is queued.
                headers.put("userid", AppPreferences.getInstance().getUserId());
                headers.put("appversion", String.valueOf(10));
                headers.put("platform", "4");
                return headers;
            }
        };

        // With a negative retry count DefaultRetryPolicy gives up after the first timeout, so the
        // request is never retried.
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(ApiConstants.timeoutMillis, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // The tag lets onDestroy cancel this request along with any others from this activity.
        jsonObjReq.setTag(this);
        // Adding request to request queue
        volleyQueue.add(jsonObjReq);
    }

    @SuppressLint("StaticFieldLeak")
    private class UserHomeTask extends AsyncTask<String, String, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Parses the response text with Gson into the shared userHome field and returns the text
         * unchanged. If a caught exception is thrown before the assignment, userHome keeps its
         * earlier value, null or the previous response.
         */
        @Override
        protected String doInBackground(String... sentResult) {
            ObjectMapper mapper;
            JsonFactory jsonFactory;
            String result = sentResult[0];

            mapper = new ObjectMapper();
            jsonFactory = new JsonFactory();

            try {
                mapper.configure(org.codehaus.jackson.map.DeserializationConfig.Feature.USE_JAVA_ARRAY_FOR_JSON_ARRAY, true);
                jsonFactory.createJsonParser(result);
                mapper.configure(org.codehaus.jackson.map.DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);

                Gson gson = new Gson();
                userHome = gson.fromJson(result, UserHomeBean.class);

            } catch (NullPointerException ne) {
                ne.printStackTrace();
            } catch (JsonMappingException j) {
                j.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return result;
        }

        /**
         * Runs on the main thread after parsing. The offer tab's visibility is set before the
         * guarded block. The remaining steps fill fields, preferences and header views inside one
         * try, so an exception in any step skips every step after it.
         */
        @Override
        protected void onPostExecute(String result) {
            UserUtils.INSTANCE.trackUserDetails(userHome);
            try {
                if (progressDialog != null) progressDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Index 2 is the same menu item onCreate checks for the free-coins start screen.
            bottomNavigation.getMenu().getItem(2).setVisible(userHome.getOfferTab());

            try {
                coinText = String.valueOf(userHome.getCoin());
                coinPerMessageText = String.valueOf(userHome.getCoinPerMessage());
                if (userHome.getMessage() != null) {
                    messageText = String.valueOf(userHome.getMessage());
                }
                // From here on, profile taps follow the new guest value.
                isGuest = userHome.getIsGuest();
                planName = userHome.getPlanName();

                AppPreferences.getInstance().putString("KEY_MY_NAME", userHome.getName());
                AppPreferences.getInstance().putString("KEY_MY_UID", userHome.getUserId());

                // Tried again here because the engine or the token may not have been ready in
                // onCreate.
                updateFcmToken();

                // The automatic login prompt needs all three: a guest, the server's showPopup and
                // the local popup flag. The flag is cleared only when the user acts in that
                // dialog.
                if (isGuest && userHome.getShowPopup() && AppPreferences.getInstance().isShowPopup()) {
                    showLoginOptionsDialog(userHome.getPopup());
                }

                try {
                    AppPreferences.getInstance().putString("image_url", userHome.getImage());
                    // Values are stored under the literal keys as written, including false for the
                    // guest flag and 1 for the per-message cost; readers must use the same
                    // strings.
                    AppPreferences.getInstance().putBoolean("false", isGuest);
                    AppPreferences.getInstance().putString("vip", planName);
                    AppPreferences.getInstance().putString("user_type", userHome.getUserType());
                    AppPreferences.getInstance().putString("coin", coinText);
                    AppPreferences.getInstance().putString("1", coinPerMessageText);

                    // A missing total is saved as the text null so the key is written in both
                    // cases; the header below treats a missing total as no limit.
                    if (userHome.getTotalMessage() != null) {
                        AppPreferences.getInstance().putString("freeMsg", String.valueOf(userHome.getTotalMessage()));
                    } else {
                        AppPreferences.getInstance().putString("freeMsg", "null");
                    }
                    if (userHome.getMessage() != null) {
                        AppPreferences.getInstance().putString("message", messageText);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                profileImage.setVisibility(View.VISIBLE);
                try {
                    if (userHome.getImage() != null && !userHome.getImage().equalsIgnoreCase("")) {
                        AppPreferences.getInstance().putString("KEY_MY_IMAGE", userHome.getImage());
                        // The image URL arrives URL-encoded and is decoded before loading, while
                        // the encoded form is what is saved.
                        String url = URLDecoder.decode(userHome.getImage(), "UTF-8");
                        ImageLoader.loadImage(profileImage, url);
                    } else {
                        profileImage.setImageResource(R.drawable.guy_avatars);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // With no plan, and with any plan other than Vip, the buy-coins button is shown,
                // and so is the caution text when the server sent one. The caution stays hidden
                // while the free-coins header is visible, matching what showFreeCoinsTab does.
                if (TextUtils.isEmpty(userHome.getPlanName())) {
                    toolbarGoPro.setVisibility(View.VISIBLE);
                    toolbarGoPro.setText(R.string.buy_coins);
                    if (TextUtils.isEmpty(userHome.getCaution())) {
                        goProText.setVisibility(View.GONE);
                    } else {
                        if (freeCoinsLayout.getVisibility() == View.VISIBLE) {
                            goProText.setVisibility(View.GONE);
                        } else {
                            goProText.setVisibility(View.VISIBLE);
                            goProText.setText(userHome.getCaution());
                        }
                    }
                } else if (userHome.getPlanName().equalsIgnoreCase("Vip")) {
                    toolbarGoPro.setVisibility(View.VISIBLE);
                    goProText.setText(R.string.vip_text_thank_you);
                } else {
                    toolbarGoPro.setVisibility(View.VISIBLE);
                    toolbarGoPro.setText(R.string.buy_coins);
                    if (TextUtils.isEmpty(userHome.getCaution())) {
                        goProText.setVisibility(View.GONE);
                    } else {
                        if (freeCoinsLayout.getVisibility() == View.VISIBLE) {
                            goProText.setVisibility(View.GONE);
                        } else {
                            goProText.setVisibility(View.VISIBLE);
                            goProText.setText(userHome.getCaution());
                        }
                    }
                }

                // A message count of 3 and a total of 10, for example, show 3/10; a null total
                // shows the infinity text at 34sp.
                if (userHome.getTotalMessage() != null) {
                    contactLimitText.setText((userHome.getMessage() + "/" + userHome.getTotalMessage()));
                } else {
                    contactLimitText.setText(getApplicationContext().getString(R.string.infinity));
                    contactLimitText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 34);
                }

                // A negative coin count is shown as 0, so -5 shows 0; a null count leaves the
                // previous text.
                if (userHome.getCoin() != null) {
                    if (userHome.getCoin() < 0) {
                        chatLimitText.setText(String.valueOf(0));
                    } else {
                        chatLimitText.setText(String.valueOf(userHome.getCoin()));
                    }
                }
                // Each free-coins text is shown only when the server sent it, and hidden
                // otherwise.
                if (userHome.getFreecoinHeading() != null) {
                    freeCoinsTitle.setVisibility(View.VISIBLE);
                    freeCoinsTitle.setText(userHome.getFreecoinHeading());
                } else {
                    freeCoinsTitle.setVisibility(View.GONE);
                }
                if (userHome.getFreecoinDescription() != null) {
                    freeCoinsDescription.setVisibility(View.VISIBLE);
                    freeCoinsDescription.setText(userHome.getFreecoinDescription());
                } else {
                    freeCoinsDescription.setVisibility(View.GONE);
                }
                if (userHome.getFreecoinDisclaimer() != null) {
                    freeCoinsDisclaimer.setVisibility(View.VISIBLE);
                    freeCoinsDisclaimer.setText(userHome.getFreecoinDisclaimer());
                } else {
                    freeCoinsDisclaimer.setVisibility(View.GONE);
                }

                // Below 50 coins the low-coin dialog appears only while the popup flag is set. The
                // flag is cleared first, so later home responses in this activity's lifetime do
                // not show it again.
                if (userHome.getCoin() < 50) {
                    if (AppPreferences.getInstance().isShowPopup()) {
                        AppPreferences.getInstance().setShowPopup(false);
                        showLowCoinsDialog(userHome.getCoin());
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            super.onPostExecute(result);
        }
    }

    /**
     * Only child positions 0, 1 and 2 map to en, hi and ar and recreate the activity; any other
     * position leaves the language null, which is still passed to LocaleHelper and saved. The
     * lines after recreate still run in this call, so the locale and preference are written and
     * the drawer group collapsed before the new instance starts.
     */
    public void changeLanguage(int parentPosition, int childPosition, String language) {
        String languageToLoad = null;
        if (childPosition == 0) {
            languageToLoad = "en";
            recreate();
        } else if (childPosition == 1) {
            languageToLoad = "hi";
            recreate();
        } else if (childPosition == 2) {
            languageToLoad = "ar";
            recreate();
        }
        LocaleHelper.setLocale(this, languageToLoad);
        AppPreferences.getInstance().putString("lang", languageToLoad);
        navigationDrawer.expandableListView.collapseGroup(parentPosition);
    }

    /**
     * Sticky, so the last posted LoginOptionEvent is delivered as soon as onCreate registers, even
     * if it was posted before this activity existed.
     */
    @Subscribe(sticky = true)
    public void listenLoginOptionButtonVisibility(LoginOptionEvent event) {
        if (event == null) {
            return;
        }

        facebookLoginVisible = event.isFacebookVisible();
        googleLoginVisible = event.isGoogleVisible();
        emailLoginVisible = event.isEmailVisible();
    }

    /**
     * Steps run in order. An open Discover country list is hidden, but the press goes on. An open
     * drawer is closed and the press ends there. Otherwise two presses within 3000 ms close every
     * activity in the task through finishAffinity. When the current fragment is not a
     * DiscoverFragment the cast throws and the catch moves on.
     */
    @Override
    public void onBackPressed() {
        try {
            if (((DiscoverFragment) currentFragment).countriesLayout.getVisibility() == View.VISIBLE) {
                ((DiscoverFragment) currentFragment).countriesLayout.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (navigationDrawer.isDrawerOpen()) {
            navigationDrawer.closeDrawer();
            return;
        }

        if (exitPending) {
            finishAffinity();
            return;
        }

        exitPending = true;
        ToastUtil.INSTANCE.showToast(getResources().getString(R.string.press_back_again_to_exit));
        // new Handler() binds to the main looper because onBackPressed runs on the main thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                exitPending = false;
            }
        }, 3000);
    }

    /**
     * Order matters: the alert dialog must exist before onStart calls checkPermissions, views must
     * be found before refreshOnlineSwitch and the tab setup, and the drawer fragment is set up
     * last, once the toolbar exists.
     */
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_main_tabs);

        // An optional start-screen extra can pick the free-coins tab below.
        intentExtras = getIntent().getExtras();
        if (intentExtras != null) {
            startScreen = intentExtras.getString(GoProExtras.KEY_START_SCREEN);
        }

        locationClient = LocationServices.getFusedLocationProviderClient(this);
        // The check avoids a second registration, which EventBus rejects with an exception.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        updateFcmToken();

        createAlertDialog();

        // Shown by onUserHome and dismissed on success, on error, in onPostExecute and in
        // onDestroy.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getResources().getString(R.string.loading_your_chats));
        progressDialog.setIndeterminate(false);

        firebaseAnalytics = FirebaseAnalytics.getInstance(this);

        FirebaseMessaging.getInstance().setAutoInitEnabled(true);

        try {
            AppPreferences.getInstance().putBoolean("true", true);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // If creating the queue fails the field stays null, which onDestroy checks for.
            volleyQueue = Volley.newRequestQueue(this);
        } catch (Exception | Error ignore) {}
        drawerLayout = findViewById(R.id.drawer_layout);
        headerFragment = findViewById(R.id.header_frgment);
        headerView = findViewById(R.id.header);
        goProText = findViewById(R.id.gopro_text);
        toolbarGoPro = findViewById(R.id.toolbar_gopro);
        profileImage = findViewById(R.id.toolbar_profileimage);
        contactLimitText = findViewById(R.id.contact_limit);
        chatLimitText = findViewById(R.id.chat_limit);
        messagesLimitLayout = findViewById(R.id.sub_layout2);
        coinsLayout = findViewById(R.id.sub_layout3);
        freeCoinsLayout = findViewById(R.id.free_coins_lyt);

        freeCoinsTitle = findViewById(R.id.free_coins_title);
        freeCoinsDescription = findViewById(R.id.free_coins_description);
        freeCoinsDisclaimer = findViewById(R.id.free_coins_disclaimer);

        LinearLayout tab1Layout = findViewById(R.id.tab1);
        LinearLayout tab2Layout = findViewById(R.id.tab2);
        LinearLayout tab3Layout = findViewById(R.id.tab3);
        LinearLayout tab4Layout = findViewById(R.id.tab4);

        randomChatTab = findViewById(R.id.mBtm_Tab1);
        discoverTab = findViewById(R.id.mBtm_Tab2);
        messagesTab = findViewById(R.id.mBtm_Tab3);
        freeCoinsTab = findViewById(R.id.mBtm_Tab4);

        randomChatIndicator = findViewById(R.id.viewtab1);
        discoverIndicator = findViewById(R.id.viewtab2);
        messagesIndicator = findViewById(R.id.viewtab3);
        freeCoinsIndicator = findViewById(R.id.viewtab4);

        bottomNavigation = findViewById(R.id.navigation);
        bottomNavigation.setOnNavigationItemSelectedListener(navigationListener);
        onlineSwitch = findViewById(R.id.switch_dnd);
        onlineStatusText = findViewById(R.id.tv_online_offline);
        // Syncs the switch and sends the saved status to the server each time the activity is
        // created.
        refreshOnlineSwitch(true);

        ActionBarDrawerToggle drawerToggle;
        toolbar = findViewById(R.id.toolbar_actionbar);
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);

        drawerLayout.addDrawerListener(drawerToggle);
        drawerToggle.syncState();

        // No tab method has run yet, so the indicators' visibility comes from the layout; when
        // none is visible, Discover is chosen.
        try {
            if (discoverIndicator.getVisibility() == View.VISIBLE) {
                showDiscoverTab();
            } else if (messagesIndicator.getVisibility() == View.VISIBLE) {
                showMessagesTab();
            } else if (freeCoinsIndicator.getVisibility() == View.VISIBLE) {
                showFreeCoinsTab();
            } else {
                showDiscoverTab();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        randomChatTab.setOnClickListener(view -> onRandomChatTabClick(view));
        discoverTab.setOnClickListener(v -> onDiscoverTabClick(v));
        messagesTab.setOnClickListener(v -> onMessagesTabClick(v));

        try {
            toolbar.setOnClickListener(v -> {
                // nothing to do
            });
        } catch (Error | Exception e) {
            e.printStackTrace();
        }

        profileImage.setOnClickListener(v -> onProfileClick(v));
        // A free-coins start screen checks bottom item 2 and replaces the tab just shown with the
        // offer wall.
        if (startScreen != null) {
            if (startScreen.equalsIgnoreCase(GoProExtras.SCREEN_FREE_COINS)) {
                bottomNavigation.getMenu().getItem(2).setChecked(true);
                showFreeCoinsTab();
            }
        }
        headerFragment.setOnClickListener(v -> onHeaderGoProClick(v));
        coinsLayout.setOnClickListener(v -> onCoinsClick(v));
        messagesLimitLayout.setOnClickListener(v -> onMessagesLimitClick(v));
        goProText.setOnClickListener(v -> onGoProTextClick(v));

        // Unlocked, so the toolbar's drawer toggle can open the drawer (a locked-closed drawer
        // ignores the toggle).
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        // The drawer fragment comes from the framework fragment manager, not the support manager
        // used for the tabs.
        navigationDrawer = (NavigationDrawerFragment) getFragmentManager().findFragmentById(R.id.nav_view);

        navigationDrawer.setUp(R.id.nav_view, drawerLayout, toolbar);
        // Closed right after setUp so the screen opens with the drawer shut.
        navigationDrawer.closeDrawer();

    }

    /**
     * Clean-up order keeps late callbacks away from the finished activity: dialog, pending network
     * requests, location updates, then event delivery. Setting the popup flag back to true lets a
     * new instance show the guest login prompt and low-coin dialog again.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (progressDialog != null) progressDialog.dismiss();
        // A home reply still on its way is dropped, and the queue's threads end.
        if (volleyQueue != null) {
            volleyQueue.cancelAll(this);
            volleyQueue.stop();
        }
        // Removing the callback stops a pending single update from reaching a destroyed activity.
        if (locationClient != null) locationClient.removeLocationUpdates(locationCallback);
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        AppPreferences.getInstance().setShowPopup(true);
    }

    /**
     * EventBus delivers on the posting thread by default, so these handlers may run off the main
     * thread; this one and the duration handler lock on the activity while starting their screens.
     */
    @Subscribe
    public void onPartnerNotAvailable(PartnerNotAvailableEvent event) {
        synchronized (this) {
            if (event == null) {
                return;
            }

            Intent i = new Intent(this, NoPartnerAvailableActivity.class);
            i.putExtra("NO_PARTNER_DATA", event.getData());
            startActivity(i);
        }
    }

    @Subscribe
    public void onReceiveCallDistributionPopup(BundleWrapper callDistributionPopupInfo) {
        if (callDistributionPopupInfo == null) {
            return;
        }

        // The distribution popup is not opened while the call screen reports itself active.
        if (!CallActivity.Companion.isActive()) {
            Intent intent = new Intent(this, CallDistributionActivity.class);
            intent.putExtras(callDistributionPopupInfo.getBundle());
            startActivity(intent);
        }
    }

    @Subscribe
    public void onReceiveCallDurationPopup(CallDurationEvent event) {
        synchronized (this) {
            if (event == null) {
                return;
            }
            Intent intent = new Intent(this, CallDurationActivity.class);
            intent.putExtras(event.getBundle());
            startActivity(intent);
        }
    }

    /**
     * Once true, updateFcmToken stops pushing the token.
     */
    @Subscribe
    public void onReceiveRtmRegistered(RtmRegisteredEvent event) {
        rtmRegistered = event.isRegistered();
    }

    /**
     * Handles both request codes. If every result is granted, for either code, the location lookup
     * starts and nothing else runs. For code 1, the first permission that has a rationale shows
     * the allow/refuse dialog; if none has one, the OK-and-settings dialog appears at the last
     * index. For example, with two denied permissions and no rationale, i reaches 1 and the
     * settings version is shown. For the location code, only a granted first result restarts the
     * lookup.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (PermissionChecker.allGranted(grantResults)) {
            fetchLastLocation();
            return;
        }

        if (requestCode == 1) {
            for (int i = 0; i < permissions.length; i++) {
                if (!PermissionChecker.allGranted(grantResults)) {
                    if (shouldShowRequestPermissionRationale(permissions[i])) {
                        showPermissionDialog(true);
                        break;
                    } else {
                        if (i == permissions.length - 1) {
                            showPermissionDialog(false);
                        }
                    }
                }
            }
        }

        if (requestCode == permissionRequestCode) {
            if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                fetchLastLocation();
            }
        }
    }

    /**
     * Reloads home data each time the activity comes back to the foreground with network, so coin
     * and limit values are refreshed after other screens, and starts the video-call service work
     * either way.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (!isNetworkAvailable()) {
            ToastUtil.INSTANCE.showToast(getResources().getString(R.string.internet));
        } else {
            onUserHome(ApiConstants.homeUrl);
        }
        StartVideoCallServiceWork.Companion.start(this);
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        int currentColor = Color.WHITE;
        bundle.putInt("currentColor", currentColor);
    }

    /**
     * Permission and location checks run on each start, including after coming back from the
     * settings or permission screens.
     */
    @Override
    protected void onStart() {
        super.onStart();
        checkPermissions();
    }

    /**
     * The drawer's currentPosition, read only while the drawer is open, picks the action: 0 opens
     * the account screen and 2 the purchase screen, both only with network; 1 does nothing; 3
     * rates the app; 4 opens the login dialog.
     */
    @Override
    public void onNavigationDrawerItemSelected(int position) {
        fragmentManager = getSupportFragmentManager();
        if (navigationDrawer != null && navigationDrawer.isDrawerOpen()) {
            if (navigationDrawer.currentPosition == 0) {
                if (!isNetworkAvailable()) {
                    ToastUtil.INSTANCE.showToast(getResources().getString(R.string.internet));
                } else {
                    openMyAccount();
                }
            } else if (navigationDrawer.currentPosition == 1) {
                // nothing to do for this entry
            } else if (navigationDrawer.currentPosition == 2) {
                if (!isNetworkAvailable()) {
                    ToastUtil.INSTANCE.showToast(getResources().getString(R.string.internet));
                } else {
                    startActivity(new Intent(this, GoProActivity.class));
                }
            } else if (navigationDrawer.currentPosition == 3) {
                AppUtils.rateApp(this);
            } else if (navigationDrawer.currentPosition == 4) {
                showLoginOptionsDialog(null);

            }
        }
    }
}
