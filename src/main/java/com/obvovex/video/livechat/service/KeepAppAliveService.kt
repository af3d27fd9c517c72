/*
 * Runs a foreground service that holds a high-performance Wi-Fi lock and a partial wake lock while
 * it lives, and shows an ongoing notification with a stop action. startKeepAlive launches it
 * through the application context, and every non-stop start command clears the stop flag and calls
 * startForeground. The stop action sends ACTION_STOP_SERVICE back to this same service. That
 * cancels the unique StartVideoCallServiceWork job, sets the companion flag and stops the service.
 * Locks are taken in onCreate and released in onDestroy, so they follow the service instance
 * rather than each start command.
 */
package com.obvovex.video.livechat.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.net.wifi.WifiManager
import android.os.Build
import android.os.IBinder
import android.os.PowerManager

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.work.WorkManager

import com.obvovex.video.livechat.R
import com.obvovex.video.livechat.activities.ObvoVexApplication
import com.obvovex.video.livechat.activities.WelcomeActivity
import com.obvovex.video.livechat.work.StartVideoCallServiceWork

/**
 * A foreground service to keep our app alive.
 */
class KeepAppAliveService : Service() {

    companion object {
        /**
         * Kept in the companion so isStopRequested works without a service instance; set true only
         * by the stop action, false by every other start, and reset if the process dies.
         */
        private var stopRequested = false

        fun isStopRequested(): Boolean {
            return stopRequested
        }

        fun startKeepAlive() {
            // Any exception from the start request is printed and swallowed, so callers get no
            // failure signal.
            try {
                val intent = Intent(ObvoVexApplication.appContext, KeepAppAliveService::class.java)
                ContextCompat.startForegroundService(ObvoVexApplication.appContext, intent)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    private var wifiLock: WifiManager.WifiLock? = null
    private var wakeLock: PowerManager.WakeLock? = null
    /**
     * Request code for the stop action's PendingIntent; with FLAG_CANCEL_CURRENT each rebuild
     * cancels the earlier one made with this code and intent.
     */
    private var stopRequestCode = 1230
    private var foregroundNotificationId = 9963145
    private fun acquireLocks() {
        val wifiManager = applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        // Both locks are acquired without a timeout, so they are held until onDestroy releases
        // them.
        wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "MyWifiLock")
        wifiLock?.acquire()

        val powerManager = applicationContext.getSystemService(Context.POWER_SERVICE) as PowerManager
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "chatcash:MyWakeLock")
        wakeLock?.acquire()
    }

    private fun buildForegroundNotification(): Notification {
        val channelId = "CHATCASH SERVICE"
        // Channels exist only from API 26; creating one with an existing id updates it instead of
        // adding another, so each start can repeat this.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val chan = NotificationChannel(channelId, "ChatCash Cashier", NotificationManager.IMPORTANCE_DEFAULT)
            chan.description = "To get more calls and messages"
            val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(chan)
        }

        val notificationIntent = Intent(this, WelcomeActivity::class.java)
        // Tapping the notification body opens WelcomeActivity.
        val pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE)


        val notificationBuilder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            NotificationCompat.Builder(this, channelId) else NotificationCompat.Builder(this)
        notificationBuilder
            .setContentTitle(getString(R.string.foreground_notif_title))
            .setContentText(getString(R.string.foreground_notif_message))
            .setStyle(NotificationCompat.BigTextStyle().bigText(getString(R.string.foreground_notif_message)))
            .setContentIntent(pendingIntent)
            .setSmallIcon(R.drawable.fcm_logo)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)

        //Add close button to notification
        val stopText = getString(R.string.stop_chathunt)
        val stopServiceIntent = Intent(this, KeepAppAliveService::class.java)
        stopServiceIntent.action = "ACTION_STOP_SERVICE"
        // The stop action targets this service itself, so a tap arrives in onStartCommand with the
        // stop action set.
        val stopServicePendingIntent = PendingIntent.getService(this, stopRequestCode, stopServiceIntent, PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        notificationBuilder.addAction(0, stopText, stopServicePendingIntent)
        return notificationBuilder.build()
    }
    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onCreate() {
        super.onCreate()
        acquireLocks()
    }

    override fun onDestroy() {
        super.onDestroy()
        wakeLock?.release()
        wifiLock?.release()
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        //Don't stop service on this task removal
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent, as a sticky restart delivers, takes the else branch, so the flag is
        // cleared and the service returns to the foreground.
        if (intent?.action == "ACTION_STOP_SERVICE") {
            val wm = WorkManager.getInstance(this)
            // This cancel, the flag and stopSelf run only for the stop action; the flag then stays
            // true until the next ordinary start.
            wm.cancelUniqueWork(StartVideoCallServiceWork.WORK_NAME)
            stopRequested = true
            stopSelf()
        } else {
            stopRequested = false
            // Each ordinary start rebuilds the notification, but the id is fixed, so the shown
            // notification is replaced rather than duplicated.
            startForeground(foregroundNotificationId, buildForegroundNotification())
        }
        // if the system brings back this service from being destroyed abnormally:
        // 1) Keep the service in the started state so it keeps running
        // 2) Don't restart service with the last intent
        return START_STICKY
    }
}
