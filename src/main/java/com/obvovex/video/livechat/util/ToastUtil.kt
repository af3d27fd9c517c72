package com.obvovex.video.livechat.util

import android.widget.Toast
import com.obvovex.video.livechat.activities.ObvoVexApplication
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Utility for displaying toasts. The toast itself is always created on the
 * main dispatcher.
 */
object ToastUtil {

    /**
     * Launch a toast on the main thread with the provided [message] and
     * [duration].
     */
    private fun launchToast(message: String, duration: Int) {
        // A new scope on the main dispatcher lets any thread request a toast, because the toast is
        // always created on the main thread.
        CoroutineScope(Dispatchers.Main).launch {
            Toast.makeText(ObvoVexApplication.appContext, message, duration).show()
        }
    }

    /**
     * Display a short toast with the given [message].
     *
     * When [message] is `null` or blank the call is ignored.
     */
    fun showToast(message: String?) {
        // Null, empty and whitespace-only messages return before any coroutine is launched, so no
        // empty toast is shown.
        if (message.isNullOrBlank()) {
            return
        }
        launchToast(message, Toast.LENGTH_SHORT)
    }
}
