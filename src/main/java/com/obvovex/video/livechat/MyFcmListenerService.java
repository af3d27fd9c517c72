/*
 * Handles Firebase Cloud Messaging events. onNewToken stores each new registration token in
 * preferences. onMessageReceived copies a data payload's values into instance fields and then
 * calls showNotification, which reads those fields. showNotification uses the login state and the
 * trimmed type value to choose either an activity to open from the notification or an EventBus
 * event to post instead, then posts a high-importance notification on one channel. Its large icon
 * comes from downloadBitmap or a bundled drawable. Notification ids come from static counters
 * shared by every instance of the service, and exceptions in each entry point are caught and
 * printed rather than rethrown.
 */
package com.obvovex.video.livechat;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import app.common.core.util.network.UrlResolver;
import com.obvovex.video.livechat.activities.ObvoVexApplication;
import com.obvovex.video.livechat.activities.Login;
import com.obvovex.video.livechat.activities.MainActivityTabs;
import com.obvovex.video.livechat.activities.MessageTypeActivity;
import com.obvovex.video.livechat.activities.MyProfileActivity;
import com.obvovex.video.livechat.prefs.AppPreferences;
import com.obvovex.video.livechat.service.BundleWrapper;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import lib.base.common.events.CallDurationEvent;
import org.greenrobot.eventbus.EventBus;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

public class MyFcmListenerService extends FirebaseMessagingService {
    /**
     * Static, so the count is shared across service instances. It starts at 0 and advances once
     * per shown notification unless toggleNotification equals 1.
     */
    static int notificationId;
    /**
     * Read and advanced only inside showNotification, where the value 1 makes the next
     * notification reuse the current notificationId.
     */
    static int toggleNotification;
    /**
     * These fields hold the latest payload; onMessageReceived reassigns every one of them per
     * message, so a key missing from a message leaves its field null rather than keeping the
     * previous message's value.
     */
    private String action;
    private String balance;
    private String buttonText;
    private String channelId;
    private String coins;
    private String duration;
    private String favouriteId;
    private String incomingId;
    private String message;
    private String messageId;
    private String messageText;
    private String messageType;
    private String redirect;
    private String senderName;
    private String token;
    private String imageUrl;
    private String url;
    private String userId;
    private String videoCallId;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        // Each lookup is cast to String and yields null for a key the payload does not carry.
        Map data = remoteMessage.getData();

        try {
            // A message whose data map is empty, such as one carrying only a notification part,
            // changes no fields and shows nothing.
            if (data.size() > 0) {
                messageId = (String)data.get("id");
                userId  = (String)data.get("userId");
                senderName = (String)data.get("name");
                messageType = (String)data.get("type");
                messageText = (String)data.get("text");
                imageUrl = (String)data.get("imageUrl");
                action = (String)data.get("action");
                message = (String)data.get("message");
                String isRead = (String)data.get("isRead");
                String unreadCount = (String)data.get("unreadCount");
                token = (String)data.get("token"); // Agora identifier
                channelId = (String)data.get("channelId"); // Agora channel id
                videoCallId = (String)data.get("videoCallId");
                favouriteId = (String)data.get("favouriteId");
                incomingId = (String)data.get("incomingId");
                duration = (String)data.get("duration");
                balance = (String)data.get("balance");
                coins = (String)data.get("coins");
                buttonText = (String)data.get("btnText");
                url = (String)data.get("url");
                redirect = (String)data.get("redirect");

                if (remoteMessage.getNotification() != null) {
                    StringBuilder bodyLog = new StringBuilder();
                    bodyLog.append("Message Notification Body: ");
                    bodyLog.append(remoteMessage.getNotification().getBody());
                    bodyLog.toString();
                    StringBuilder titleLog = new StringBuilder();
                    titleLog.append("Message Notification Title: ");
                    titleLog.append(remoteMessage.getNotification().getTitle());
                    titleLog.toString();
                    StringBuilder allLog = new StringBuilder();
                    allLog.append("Message Notification All: ");
                    allLog.append(remoteMessage.getNotification());
                    allLog.toString();
                    StringBuilder fromLog = new StringBuilder();
                    fromLog.append("From: ");
                    fromLog.append("FCM data ");
                    fromLog.append(remoteMessage.getFrom());
                    fromLog.toString();
                }

                // The payload's message becomes the title argument, used as ticker text, and the
                // notification part's title becomes contentInfo, used as the content title; a
                // data-only message passes null there.
                showNotification(this.getApplicationContext(), this.message,
                        remoteMessage.getNotification() != null ? remoteMessage.getNotification().getTitle() : null);
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }

    }

    // Receives a newly issued FCM registration token and stores it.
    @Override
    public void onNewToken(String newToken) {
        super.onNewToken(newToken);

        try {
            // A failure while storing is swallowed, so the token is kept nowhere else by this
            // method.
            AppPreferences.editor().putString("FCM_TOKEN", newToken);
        } catch (Exception exception) {
            return;
        }

    }

    /**
     * Depends on the fields set by onMessageReceived, so it must run after they are filled; the
     * visible body and expanded text both come from messageText, not from the title parameter.
     */
    public void showNotification(Context context, String title, String contentInfo) {
        PendingIntent pendingIntent = null;
        Intent intent = null;

        try {
            String notificationChannel = "OBVOVEX_CHANNEL";

            intent = null;
            pendingIntent = null;
            // Logged-out users get a notification opening Login whatever the type, so the type 4
            // suppression and the event-posting types 8 and 13 apply only when loginFlag holds the
            // value true.
            if (!AppPreferences.loginFlag().hasValue("true")) {
                intent = new Intent(context, Login.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            } else if (messageType != null) {
                // Types 1 to 7 all open MessageTypeActivity with the whole payload as extras;
                // values are trimmed before comparison, so a type of " 4 " matches "4".
                if (messageType.trim().equalsIgnoreCase("5") || messageType.trim().equalsIgnoreCase("6") || messageType.trim().equalsIgnoreCase("7") || messageType.trim().equalsIgnoreCase("4") || messageType.trim().equalsIgnoreCase("3") || messageType.trim().equalsIgnoreCase("2") || messageType.trim().equalsIgnoreCase("1")) {
                    // A type 4 message whose userId equals ObvoVexApplication.currentScreenId,
                    // ignoring case, is dropped without any notification; userId itself is not
                    // trimmed before this comparison.
                    if (messageType.trim().equalsIgnoreCase("4") && userId != null && userId.equalsIgnoreCase(ObvoVexApplication.currentScreenId)) {
                        return;
                    }

                    intent = new Intent(context, MessageTypeActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("fav_name", senderName);
                    intent.putExtra("fav_info_txt", messageText);
                    intent.putExtra("fav_msg_txt", message);
                    intent.putExtra("fav_img_url", imageUrl);
                    intent.putExtra("fav_user_id", userId);
                    intent.putExtra("fav_action", action);
                    intent.putExtra("fav_favourite_id", favouriteId);
                    intent.putExtra("fav_incoming_id", incomingId);
                    intent.putExtra("fav_msg_type", messageType);
                    intent.putExtra("id",messageId);
                    intent.putExtra("fav_agora_token", token);
                    intent.putExtra("fav_agora_channel_id", channelId);
                    intent.putExtra("video_call_id", videoCallId);
                } else if (messageType.trim().equalsIgnoreCase("8")) {
                    Bundle bundle = new Bundle();
                    bundle.putString("USER_IMAGE", this.imageUrl);
                    bundle.putString("USER_NAME", this.senderName);
                    bundle.putString("USER_ID", this.userId);
                    bundle.putString("MESSAGE", this.message);
                    bundle.putString("DURATION", this.duration);
                    bundle.putString("COINS_USED", coins);
                    bundle.putString("COINS_LEFT", balance);
                    bundle.putString("BTN_TEXT", buttonText);
                    bundle.putString("REDIRECT", redirect);
                    bundle.putString("URL", url);
                    EventBus.getDefault().post(new CallDurationEvent(bundle));
                    return;
                } else if (messageType.trim().equalsIgnoreCase("9")) {
                    intent = new Intent(context, MyProfileActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("id", userId);
                } else if (messageType.trim().equalsIgnoreCase("11")) {
                    intent = new Intent(context, MainActivityTabs.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                } else if (messageType.trim().equalsIgnoreCase("13")) {
                    Bundle bundle = new Bundle();
                    bundle.putString("NAME", senderName);
                    bundle.putString("IMAGE", imageUrl);
                    bundle.putString("MESSAGE", messageText);
                    bundle.putString("USERID", userId);

                    BundleWrapper bundleWrapper = new BundleWrapper(bundle);
                    EventBus.getDefault().post(bundleWrapper);
                    return;
                } else if (messageType.trim().equalsIgnoreCase("")) {
                    intent = new Intent(context, MainActivityTabs.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
            }

            // When toggleNotification is 1, it moves to 2 and the previous notificationId is
            // reused, so the earlier notification is replaced. Otherwise a new id is taken.
            if (toggleNotification == 1) {
                ++toggleNotification;
            } else {
                ++notificationId;
            }

            // The request code equals the notification id, so each new notification gets its own
            // PendingIntent with its own extras instead of sharing one with an earlier
            // notification; the first call from a fresh start uses id 1.
            pendingIntent = PendingIntent.getActivity(context, notificationId, intent, 1207959554 | PendingIntent.FLAG_IMMUTABLE);
            NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            // On Android 8.0 and later a notification needs an existing channel, so the channel is
            // created each time; creating it again with the same id and values changes nothing.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String channelName = this.getString(R.string.channel_name);
                NotificationChannel channel = new NotificationChannel(notificationChannel, channelName, NotificationManager.IMPORTANCE_HIGH);
                if (notificationManager != null) {
                    notificationManager.createNotificationChannel(channel);
                }
            }

            Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            Bitmap largeIconBitmap;
            // A null or empty imageUrl uses the bundled logo; otherwise the image is fetched on
            // the calling thread before the notification is built, and a failed fetch gives null
            // here.
            if (TextUtils.isEmpty(this.imageUrl)) {
                largeIconBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.fcm_logo);
            } else {
                largeIconBitmap = this.downloadBitmap(this.imageUrl);
            }

            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, notificationChannel);
            notificationBuilder.setContentIntent(pendingIntent);
            notificationBuilder.setSmallIcon(R.drawable.fcm_logo);
            notificationBuilder.setLargeIcon(largeIconBitmap);
            notificationBuilder.setTicker(title);
            notificationBuilder.setWhen(0L);
            notificationBuilder.setWhen(System.currentTimeMillis());
            notificationBuilder.setContentIntent(pendingIntent);
            notificationBuilder.setAutoCancel(true);
            NotificationCompat.BigTextStyle bigStyle = new NotificationCompat.BigTextStyle();
            bigStyle.bigText(messageText);
            notificationBuilder.setStyle(bigStyle);
            notificationBuilder.setContentTitle(contentInfo);
            notificationBuilder.setSound(defaultSoundUri);
            notificationBuilder.setContentText(messageText);
            notificationBuilder.setOngoing(false);
            notificationBuilder.setChannelId(notificationChannel);
            notificationBuilder.setPriority(32);
            Notification notification = notificationBuilder.build();
            notificationBuilder.build().flags |= Notification.FLAG_AUTO_CANCEL;

            // Posting under an id that is already showing replaces that notification, which is how
            // the toggle case above overwrites the earlier one.
            notificationManager.notify(notificationId, notification);
            // On API 24 and lower the service also enters the foreground with a second
            // notification under a fixed id, titled with the app name and opening
            // MainActivityTabs; a failure there is printed and leaves the posted notification in
            // place.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N) {
                try {
                    PendingIntent mainIntent = PendingIntent.getActivity(this, 0, new Intent(this, MainActivityTabs.class), PendingIntent.FLAG_IMMUTABLE);
                    NotificationCompat.Builder foregroundBuilder = new NotificationCompat.Builder(context, notificationChannel);
                    foregroundBuilder.setSmallIcon(R.drawable.fcm_logo);
                    foregroundBuilder.setContentTitle("ObvoVex");
                    foregroundBuilder.setContentText(messageText);
                    foregroundBuilder.setContentIntent(mainIntent);
                    this.startForeground(1337, foregroundBuilder.build());
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }

    }

    /**
     * Resolves source through UrlResolver before opening it and wraps the connection with Firebase
     * Performance instrumentation. It then decodes the whole response body, returning null if any
     * step throws or if BitmapFactory cannot decode the data.
     */
    public Bitmap downloadBitmap(String source) {
        Bitmap bitmap = null;

        try {
            URL address = new URL(UrlResolver.resolve(source));
            HttpURLConnection connection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(address.openConnection());
            connection.setDoInput(true);
            connection.connect();
            InputStream inputStream = connection.getInputStream();
            bitmap = BitmapFactory.decodeStream(inputStream);
            inputStream.close();
            connection.disconnect();
            return bitmap;
        } catch (Exception exception) {
            exception.printStackTrace();
            return bitmap;
        }
    }
}
