/*
 * Process-wide setup and state. onCreate sets the static instance and context, initialises
 * Firebase, Facebook and the chat helpers, creates a notification channel and takes Wi-Fi and wake
 * locks. Lifecycle callbacks count started and stopped activities to tell foreground from
 * background; when none is started the locks are released, and they are taken again when one
 * starts. Through its provider interfaces the chat SDK gets the stored token, platform "4",
 * version "10" and the API base URL. Every activity resume clears all of the app's notifications.
 */
package com.obvovex.video.livechat.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationManagerCompat;
import androidx.work.Configuration;

import com.facebook.FacebookSdk;
import com.google.firebase.FirebaseApp;

import com.obvovex.video.livechat.R;
import com.obvovex.video.livechat.ApiConstants;
import com.obvovex.video.livechat.prefs.AppPreferences;

import sdk.chat.client.engine.RtcEngineHelper;
import sdk.chat.client.provider.ChatClientProvider;
import sdk.chat.common.provider.AppInfoProvider;

import java.util.Locale;

public class ObvoVexApplication extends Application implements ChatClientProvider, AppInfoProvider,
        Configuration.Provider {
    /**
     * Both counters only grow after onCreate resets them. For example, A starts (1,0), B starts
     * (2,0), A stops (2,1) and the app is still foreground; B stops (2,2) and the app is
     * background.
     */
    private static int stoppedActivityCount;
    private static int startedActivityCount;
    public static ObvoVexApplication instance;
    private WifiManager.WifiLock wifiLock;
    private PowerManager.WakeLock wakeLock;
    private RtcEngineHelper chatClient;
    /**
     * The only write in this class is the reset to null when any activity is destroyed.
     */
    public static String currentScreenId;
    public static Context appContext;

    /**
     * Both locks are acquired with no timeout; they are released when the last activity stops and
     * taken again when one starts. If a system service is null its lock field stays null.
     */
    private void acquireLocks() {
        // Acquire Wi-Fi lock
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null) {
            // High-performance mode keeps the Wi-Fi radio fully active while the lock is held.
            wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "MyWifiLock");
            wifiLock.acquire();
        }

        // Acquire partial wake lock
        PowerManager powerManager = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
        if (powerManager != null) {
            // A partial wake lock keeps the CPU running while the screen is off.
            wakeLock= powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "chathub:MyWakeLock");
            wakeLock.acquire();
        }
    }
    private void createNotificationChannel() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                CharSequence name = getString(R.string.app_name);
                String description = getString(R.string.channel_description);
                int importance = NotificationManager.IMPORTANCE_HIGH;

                // The channel id is "2" and takes the app name as its title. Below API 26 no
                // channel is created.
                NotificationChannel channel = new NotificationChannel("2", name, importance);
                channel.setDescription(description);

                NotificationManager notificationManager = getSystemService(NotificationManager.class);
                notificationManager.createNotificationChannel(channel);
            }

    }

    private void initCrispChat() {
        g.a.a.a.f(this); // Initialise Crisp SDK
        g.a.a.a.b().g(Locale.getDefault().getLanguage());
        g.a.a.a.b().h(getString(R.string.crisp_website_id));
    }

    /**
     * True while more activities have started than stopped.
     */
    public static boolean isAppInForeground() {
        return ObvoVexApplication.startedActivityCount > ObvoVexApplication.stoppedActivityCount;
    }

    private void registerActivityCallbacks() {
        registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

            }
            @Override public void onActivityStarted(Activity activity) {
                ObvoVexApplication.startedActivityCount++;
                // WakeLock is reference-counted by default, so acquiring only when not held keeps
                // the count at one and a single release frees it.
                if (wakeLock != null && !wakeLock.isHeld()) wakeLock.acquire();
                if (wifiLock != null && !wifiLock.isHeld()) wifiLock.acquire();
            }

            @Override public void onActivityResumed(Activity activity) {
                // Each resume of any activity removes every notification this app has posted.
                NotificationManagerCompat.from(ObvoVexApplication.appContext).cancelAll();
            }
            @Override public void onActivityPaused(Activity activity) {

            }
            @Override public void onActivityStopped(Activity activity) {
                ObvoVexApplication.stoppedActivityCount++;
                // The app has gone to the background: the locks are not kept for it.
                if (!isAppInForeground()) {
                    // The isHeld checks matter because releasing a lock that is not held throws.
                    if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
                    if (wifiLock != null && wifiLock.isHeld()) wifiLock.release();
                }
            }
            @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

            }
            @Override public void onActivityDestroyed(Activity activity) {
                currentScreenId= null;
            }
        });
    }

    @Override
    public boolean isDebugMode() {
        return false;
    }

    @Override
    public String getUserToken() {
        return AppPreferences.getInstance().getToken();
    }

    @Override
    public String getAppName() {
        // The value reported as the app name is the API base URL.
        return ApiConstants.baseUrl;
    }

    @Override
    public String getAppVersionCode() {
        // Matches the "appversion" header the verify request sends.
        return String.valueOf(10);
    }

    /** WorkManager starts on demand with this; its scheduler runs work in the app's own process. */
    @NonNull
    @Override
    public Configuration getWorkManagerConfiguration() {
        return new Configuration.Builder().setDefaultProcessName(getPackageName()).build();
    }

    @Override
    public RtcEngineHelper getChatClient() {
        return chatClient;
    }

    @Override
    public String getPlatformId() {
        // Matches the platform value that EmailVerifyOTPActivity sends.
        return "4";
    }


    /**
     * Creates and starts the chat client once.
     */
    public void initChatClient() {
        // The null check makes repeated calls do nothing, and start runs before initialize.
        if (chatClient == null) {
            chatClient = new RtcEngineHelper(getApplicationContext());
            chatClient.start();
            chatClient.initialize();
        }
    }

    @SuppressLint("LongLogTag")
    @Override
    public void onCreate() {
        super.onCreate();
        // The counters are static, so they are reset here before any activity is counted.
        startedActivityCount = 0;
        stoppedActivityCount = 0;
        // The static instance and context are set before any SDK setup runs.
        instance = this;
        appContext = this.getApplicationContext();
        // Library manifests are not merged here, so the SDKs' own init providers do not run.
        FirebaseApp.initializeApp(this);
        FacebookSdk.sdkInitialize(this);
        initCrispChat();

        initChatClient();

        // Registered before any activity exists, so every start and stop is counted from zero.
        registerActivityCallbacks();

        createNotificationChannel();
        // Locks are taken last, with no activity started yet; they stay held until one starts and
        // stops.
        acquireLocks();
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }
}
