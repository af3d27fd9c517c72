package com.obvovex.video.livechat.util

import android.content.Context
import com.facebook.d0.g_2

/**
 * Single place where callers obtain the g_2 instance.
 */
object AnalyticsProvider {

    fun getSdk(context: Context): g_2 {
        return g_2.b_3.f(context)
    }

}
