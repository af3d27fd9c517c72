/*
 * Builds, serializes and parses the JSON payloads used for video calls through one shared Gson
 * instance, and launches CallActivity with such a payload. Metadata from buildCallMeta is sent to
 * a peer as JSON by sendCallSignal. startCallActivity takes JSON of the same shape as an extra
 * and, for incoming calls, reads the caller name from it to post a full-screen notification.
 * Refusals travel as a CallRefuseMessageModel, encoded by createCallRefuseMessage and decoded by
 * parseCallRefuseMessage.
 */
package com.obvovex.video.livechat.util

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import base.sdk.call.manager.CallManagerProvider
import com.obvovex.video.livechat.R
import com.obvovex.video.livechat.activities.CallActivity
import com.obvovex.video.livechat.activities.ObvoVexApplication
import com.obvovex.video.livechat.model.Call.CallMetaModel
import com.obvovex.video.livechat.model.Call.CallRefuseMessageModel
import com.google.gson.Gson
import java.util.Random

object CallUtils {
    private val gson = Gson()

    /**
     * Posts nothing while the app is in the foreground. The builder is still created first and is
     * discarded in that case.
     */
    private fun showIncomingCallNotification(
        context: Context,
        callerName: String?,
        intent: Intent
    ) {
        // A PendingIntent matches an older one when the request code and the intent match; extras
        // are not compared. With the fixed code 0, FLAG_CANCEL_CURRENT cancels the earlier pending
        // intent, so only the newest call's extras stay live. FLAG_IMMUTABLE meets the requirement
        // on newer Android versions that mutability be declared.
        val pendingIntent = PendingIntent.getActivity(
            context,
            0, // Request code (can be anything)
            intent,          // The intent to be launched
            PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // The channel id must equal the one created below. On API 26 and up, the channel's
        // importance and sound govern, not the priority and sound set here.
        val notificationBuilder = NotificationCompat.Builder(context, "incoming_call_notifier").run {
            setSmallIcon(R.drawable.logo)
            setAutoCancel(true)
            setContentTitle(context.getString(R.string.incoming_call))
            setContentText("Video Call from $callerName")
            setPriority(NotificationCompat.PRIORITY_MAX)
            setFullScreenIntent(pendingIntent, true)
            setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE))
        }

        if (ObvoVexApplication.isAppInForeground()) {
            return
        }

        val notificationManager = NotificationManagerCompat.from(context)
        // Channels exist only from API 26. Creating an existing channel again does not reset its
        // importance.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(
                NotificationChannel("incoming_call_notifier", "Incoming Call Notifier", NotificationManager.IMPORTANCE_HIGH)
            )
        }

        // The id is a time-seeded random int, so each notification almost always gets a new id and
        // does not replace an earlier call's notification.
        val notificationId  = Random(System.currentTimeMillis()).nextInt()
        notificationManager.notify(notificationId, notificationBuilder.build())
    }

    fun buildCallMeta(
        myImage: String,
        peerImage: String,
        myName: String,
        peerName: String,
        hostUserCometId: String,
        videoCallId: String,
        channelName: String,
        callerAgoraToken: String,
        calleeAgoraToken: String
    ): CallMetaModel {
        return CallMetaModel(
            callerImage = myImage,
            calleeImage = peerImage,
            callerName = myName,
            calleeName = peerName,
            hostUserCometId = hostUserCometId,
            videoCallId = videoCallId,
            channelName = channelName,
            callerAgoraToken = callerAgoraToken,
            calleeAgoraToken = calleeAgoraToken
        )
    }

    /**
     * Gson throws on malformed JSON, and the exception propagates to the caller.
     */
    fun parseCallMeta(jsonString: String): CallMetaModel {
        return gson.fromJson(jsonString, CallMetaModel::class.java)
    }

    /**
     * Null or blank input returns null instead of reaching Gson.
     */
    fun parseCallRefuseMessage(jsonString: String?): CallRefuseMessageModel? {
        if (jsonString.isNullOrBlank()) {
            return null
        }
        return gson.fromJson(jsonString, CallRefuseMessageModel::class.java)
    }

    fun createCallRefuseMessage(
        context: Context,
        isNormalCall: Boolean
    ): String {
        val messageText = context.getString(R.string.callee_busy)
        // The first field is 0 for a normal call and 1 otherwise. The text comes from resources in
        // the current locale.
        val message = CallRefuseMessageModel(
            if (isNormalCall) 0 else 1,
            messageText
        )
        return gson.toJson(message)
    }

    fun startCallActivity(
        context: Context,
        peerUid: String,
        callContent: String,
        channelName: String,
        isOutgoing: Boolean,
    ) {
        // FLAG_ACTIVITY_NEW_TASK is needed because the context may not be an Activity.
        val intent = Intent(context, CallActivity::class.java).apply {
            putExtra("PEER_USER_ID", peerUid)
            putExtra("CALL_META_DATA", callContent)
            putExtra("CHANNEL_NAME", channelName)
            putExtra("IS_OUTGOING", isOutgoing)
            flags = Intent.FLAG_ACTIVITY_NEW_TASK
        }

        // Only incoming calls parse the payload. If parsing throws, neither the notification nor
        // the activity start happens.
        if (!isOutgoing) {
            val callMetaData = CallUtils.parseCallMeta(callContent)
            CallUtils.showIncomingCallNotification(
                ObvoVexApplication.appContext,
                callMetaData.callerName,
                intent
            )
        }
        context.startActivity(intent)
    }

    fun sendCallSignal(
        peerUid: String,
        metaData: CallMetaModel,
        channelName: String
    ) {
        // If the helper is null, no signal is sent and no error is raised.
        val context = ObvoVexApplication.instance
        val wrapper = CallManagerProvider.instance.getRtcEngineHelper(context)
        wrapper?.sendSignal(
            peerUid,
            channelName,
            gson.toJson(metaData)
        )
    }
}
