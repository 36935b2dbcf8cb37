/*
 * Job service that initializes the repository and then runs its release-notification check on the
 * main dispatcher. The check is cut off after 120 seconds, and the job then reports finished
 * without rescheduling. onStopJob cancels that coroutine and also declines a reschedule.
 */
package com.drataro.streaming

import android.app.job.JobParameters
import android.app.job.JobService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

class ReleaseNotificationJob : JobService() {
    private var running: Job? = null

    override fun onStartJob(params: JobParameters): Boolean {
        // Returning false tells the system no work is pending, so nothing is launched.
        if (!ReleaseNotifications.canPost(this)) return false
        running = CoroutineScope(Dispatchers.Main).launch {
            DrataroRepository.initialize(applicationContext)
            withTimeoutOrNull(120_000) { DrataroRepository.checkReleaseNotifications() }
            running = null
            jobFinished(params, false)
        }
        return true
    }

    override fun onStopJob(params: JobParameters): Boolean {
        running?.cancel()
        running = null
        return false
    }
}
