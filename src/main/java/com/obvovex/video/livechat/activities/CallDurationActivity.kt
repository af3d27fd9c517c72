/*
 * Reads USER_IMAGE, USER_NAME, MESSAGE, DURATION, COINS_USED, COINS_LEFT and BTN_TEXT from the
 * launching intent and fills the popup's views once, in onCreate.
 */
package com.obvovex.video.livechat.activities

import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import app.common.ImageLoader
import com.obvovex.video.livechat.R

/**
 * The popup after a call (push type 8, through CallDurationEvent): the partner, the call's
 * duration, the coins it used and the balance left, from the event's bundle. The button closes it.
 */
class CallDurationActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_call_duration)
        // Without extras an empty Bundle is used, so every getString below yields null instead of
        // failing on a null bundle.
        val extras = intent.extras ?: Bundle()

        // A missing picture address leaves the image view untouched, since ImageLoader returns
        // early.
        ImageLoader.loadImage(findViewById<ImageView>(R.id.call_duration_image), extras.getString("USER_IMAGE"))
        findViewById<TextView>(R.id.call_duration_name).text = extras.getString("USER_NAME")
        findViewById<TextView>(R.id.call_duration_message).text = extras.getString("MESSAGE")
        // These three lines pass the bundle's strings into format resources as they are, with no
        // number parsing.
        findViewById<TextView>(R.id.call_duration_time).text = getString(R.string.call_duration_time, extras.getString("DURATION"))
        findViewById<TextView>(R.id.call_duration_coins_used).text = getString(R.string.call_duration_coins_used, extras.getString("COINS_USED"))
        findViewById<TextView>(R.id.call_duration_balance).text = getString(R.string.call_duration_balance, extras.getString("COINS_LEFT"))

        val button = findViewById<TextView>(R.id.call_duration_ok)
        // The push may name the button; otherwise it keeps the layout's OK.
        val buttonText = extras.getString("BTN_TEXT")
        if (!buttonText.isNullOrEmpty()) {
            button.text = buttonText
        }
        // Closing needs no result; the activity just finishes.
        button.setOnClickListener { finish() }
    }
}
