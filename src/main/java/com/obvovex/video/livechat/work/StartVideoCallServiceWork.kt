/*
 * start enqueues this job under the single name WORK_NAME with KEEP, so calls made while a run is
 * pending or running add nothing, and a finished run lets the next call enqueue a new one. doWork
 * always returns success, so WorkManager never retries it.
 */
package com.obvovex.video.livechat.work

import android.content.Context
import android.content.Intent
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.obvovex.video.livechat.service.CallEventListenerService
import com.obvovex.video.livechat.service.KeepAppAliveService

/**
 * Starts the background call listener (CallEventListenerService), and the keep-alive foreground
 * service unless its notification's stop action was used. KeepAppAliveService's stop action
 * cancels this work.
 */
class StartVideoCallServiceWork(context: Context, params: WorkerParameters) : Worker(context, params) {

    override fun doWork(): Result {
        applicationContext.startService(Intent(applicationContext, CallEventListenerService::class.java))
        // The stop flag is read on every run. After the notification's stop action, later runs
        // still start the call listener but not the keep-alive service.
        if (!KeepAppAliveService.isStopRequested()) {
            KeepAppAliveService.startKeepAlive()
        }
        return Result.success()
    }

    companion object {
        const val WORK_NAME = "KEEP_VIDEO_SERVICE_ALIVE"

        /** Runs the work once more unless it is still pending or running. */
        fun start(context: Context) {
            WorkManager.getInstance(context).enqueueUniqueWork(
                WORK_NAME,
                ExistingWorkPolicy.KEEP,
                OneTimeWorkRequest.from(StartVideoCallServiceWork::class.java)
            )
        }
    }
}
