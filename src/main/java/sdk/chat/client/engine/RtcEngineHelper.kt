package sdk.chat.client.engine

import android.content.Context

/**
 * The app's chat client: one per process, made by ObvoVexApplication, started before it is
 * initialised.
 */
class RtcEngineHelper(private val context: Context) {
    var isStarted = false
        private set
    var isInitialized = false
        private set

    fun start() {
        isStarted = true
    }

    fun initialize() {
        check(isStarted) { "start() comes before initialize()" }
        isInitialized = true
    }
}
