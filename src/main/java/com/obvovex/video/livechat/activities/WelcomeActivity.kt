/*
 * Two paths can move the launcher on: the start-check reply and a delayed timeout. route() lets
 * only the first one through, and a force update cancels the timeout and routes nowhere.
 */
package com.obvovex.video.livechat.activities

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.obvovex.video.livechat.R
import com.obvovex.video.livechat.model.forceUpdate.ForceUpdateModel
import com.obvovex.video.livechat.prefs.AppPreferences
import com.obvovex.video.livechat.repository.ForceUpdateRepository
import com.obvovex.video.livechat.service.LoginOptionEvent
import org.greenrobot.eventbus.EventBus

/**
 * The launcher: runs the on-start check (force update, logout, login options), then opens the
 * main screen when a login is stored, else the login screen.
 */
class WelcomeActivity : AppCompatActivity() {
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Set once route() runs, so a late reply after the timeout, or a timeout after the reply,
     * opens nothing a second time.
     */
    private var routed = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_welcome)
        // Observed with this activity as owner, so replies arrive only while it is started.
        ForceUpdateRepository.getInstance()!!.checkForceUpdate().observe(this) { onStartReply(it) }
        // The check answers only on success: without a reply the app goes on as it is.
        handler.postDelayed({ route() }, NO_REPLY_DELAY_MS)
    }

    private fun onStartReply(reply: ForceUpdateModel?) {
        if (reply == null) return
        // Posted as sticky, so a screen that registers with EventBus later still receives the
        // options. A flag the server leaves out counts as true.
        EventBus.getDefault().postSticky(
            LoginOptionEvent(
                reply.facebookLogin ?: true,
                reply.googleLogin ?: true,
                reply.emailLogin ?: true,
                reply.guestLogin ?: true
            )
        )
        if (reply.force_update == true) {
            // Cancelling the pending timeout keeps route() from leaving the screen while the
            // update dialog is up.
            handler.removeCallbacksAndMessages(null)
            AlertDialog.Builder(this)
                .setMessage(R.string.update_required)
                .setCancelable(false)
                .setPositiveButton(R.string.update) { _, _ ->
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName")))
                    finish()
                }
                .show()
            return
        }
        if (reply.doLogout == true) {
            AppPreferences.loginState.clear()
        }
        route()
    }

    private fun route() {
        if (routed || isFinishing) return
        routed = true
        handler.removeCallbacksAndMessages(null)
        // An empty stored token sends the user to Login, and any other token to MainActivityTabs.
        val target = if (AppPreferences.getInstance().getToken().isEmpty()) Login::class.java else MainActivityTabs::class.java
        startActivity(Intent(this, target))
        finish()
    }

    companion object {
        /**
         * 5000 ms is the longest wait for the start-check reply before routing without it.
         */
        const val NO_REPLY_DELAY_MS = 5000L
    }
}
