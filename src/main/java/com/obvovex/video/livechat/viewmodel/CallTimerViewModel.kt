/*
 * Drives the timers of one call session on Handlers bound to the constructing thread's Looper: a
 * 20-second ringing timeout, a 5-second heartbeat that reports call status, and a one-second tick
 * that publishes elapsed time. setVideoCallId must run first, since both the timeout and every
 * status report read the lateinit id. startCall cancels the ringing timeout and starts the
 * heartbeat, startTimer starts the stopwatch tick, and endCall sends the final report only when
 * both have run.
 */
package com.obvovex.video.livechat.viewmodel

import android.annotation.SuppressLint
import android.os.Handler
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.obvovex.video.livechat.repository.CallStatusRepository
import org.apache.commons.lang3.time.StopWatch
import java.util.concurrent.TimeUnit

/**
 * Maintains the ringing countdown, heartbeat reporting and elapsed timer of a
 * call session.
 */
class CallTimerViewModel : ViewModel() {

    private val repository = CallStatusRepository()
    private val handler = Handler()
    private val uiHandler = Handler()

    private val timerLiveData = MutableLiveData<String>()
    private val ringingLiveData = MutableLiveData<Boolean>()

    private var stopWatch: StopWatch? = null
    private var startTime: Long? = null
    private lateinit var videoCallId: String

    /**
     * Reschedules itself every 5 seconds and only stops through removeCallbacks; startCall sets
     * startTime before scheduling it, so duration is measured from the call's start.
     */
    private val heartbeat = object : Runnable {
        override fun run() {
            reportCallStatus(false)
            handler.postDelayed(this, 5000L)
        }
    }

    /**
     * Fires only if nothing cancels it within 20 seconds of startRinging; it flags ringingLiveData
     * and ends the call in the repository.
     */
    private val ringingTimeout = Runnable {
        onRingingTimeout()
    }

    private val timerTick = object : Runnable {
        @SuppressLint("DefaultLocale")
        override fun run() {
            try {
                // The stopwatch is created on the first tick after startTimer clears it, so
                // elapsed time counts from that tick.
                if (stopWatch == null) {
                    stopWatch = StopWatch.createStarted()
                }

                val seconds = ((stopWatch?.time ?: 0L) / 1000).toInt()
                val minutes = seconds / 60
                val remainingSeconds = seconds % 60
                // Example: 125000 ms gives 125 s, then "02 : 05"; minutes are not capped, so 3725
                // s shows "62 : 05".
                timerLiveData.value = String.format("%02d : %02d", minutes, remainingSeconds)

                // The repost sits inside the try, so any exception ends the ticking loop.
                uiHandler.postDelayed(this, 1000L)
            } catch (e: Exception) {
                // Ignored.
            }
        }
    }

    private fun onRingingTimeout() {
        ringingLiveData.value = true
        repository.endCall(videoCallId)
    }

    private fun removeRingingCallbacks() {
        handler.removeCallbacks(ringingTimeout)
    }

    private fun reportCallStatus(ended: Boolean): LiveData<Boolean> {
        val timeInMilliseconds = System.currentTimeMillis()
        // Both values are whole seconds: duration is wall-clock time since startCall, timer is the
        // stopwatch's elapsed time, which is 0 before startTimer.
        val duration = TimeUnit.MILLISECONDS.toSeconds(timeInMilliseconds - (startTime ?: 0L))
        val timer = TimeUnit.MILLISECONDS.toSeconds(stopWatch?.time ?: 0L)
        return repository.checkCallStatus(videoCallId, duration, timer, if (ended) 1 else 0)
    }

    fun setVideoCallId(videoCallId: String) {
        this.videoCallId = videoCallId
    }

    fun startRinging(): LiveData<Boolean> {
        removeRingingCallbacks()
        // Cancelling first means a repeated call restarts the 20-second window instead of leaving
        // two timeouts pending.
        handler.postDelayed(ringingTimeout, 20000L)
        return ringingLiveData
    }

    fun startCall(): LiveData<Boolean> {
        // Cancels the pending timeout so an answered call is not ended by it.
        removeRingingCallbacks()
        startTime = System.currentTimeMillis()
        handler.postDelayed(heartbeat, 5000L)
        // The first report goes out right away; the heartbeat sends later ones 5 seconds apart.
        return reportCallStatus(false)
    }

    fun startTimer(): LiveData<String> {
        stopWatch = null
        // Removing a pending tick before the synchronous run keeps a single loop; the first tick
        // sets LiveData.value directly, so this runs on the main thread.
        uiHandler.removeCallbacks(timerTick)
        timerTick.run()
        return timerLiveData
    }

    fun endCall() {
        // Returns without a final report unless both the timer and the call have started.
        // A heartbeat that startCall scheduled stops all the same.
        if (stopWatch == null || startTime == null) {
            handler.removeCallbacks(heartbeat)
            return
        }

        // Flag 1 marks the final report; its returned LiveData is not observed.
        reportCallStatus(true)
        uiHandler.removeCallbacks(timerTick)
        handler.removeCallbacks(heartbeat)
    }

    override fun onCleared() {
        super.onCleared()
        // Passing null removes every pending runnable and message on both handlers, including the
        // ringing timeout.
        uiHandler.removeCallbacksAndMessages(null)
        handler.removeCallbacksAndMessages(null)
    }

    fun clearCallbacks() {
        uiHandler.removeCallbacksAndMessages(null)
        handler.removeCallbacksAndMessages(null)
    }
}
