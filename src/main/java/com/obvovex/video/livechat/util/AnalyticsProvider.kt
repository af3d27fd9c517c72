package com.obvovex.video.livechat.util

import android.content.Context
import com.facebook.appevents.AppEventsLogger

/**
 * Single place where callers obtain the AppEventsLogger instance.
 */
object AnalyticsProvider {

    fun getSdk(context: Context): AppEventsLogger {
        return AppEventsLogger.newLogger(context)
    }

}
