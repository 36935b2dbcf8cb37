/*
 * Posts and clears release and notice notifications and schedules the periodic job that checks for
 * releases. schedule and stop start and end that job. stop also clears every notification the
 * object posted. Both post overloads build a deep link into MainActivity and pass it to
 * postNotification. postNotification checks permission and channel state before it posts. Each
 * notification is keyed by a tag prefix plus an id. retainPosted and stop use those prefixes to
 * find the notifications to cancel.
 */
package com.drataro.streaming

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import androidx.core.content.ContextCompat

object ReleaseNotifications {
    const val CHANNEL = "drataro_releases"
    const val JOB_ID = 1347571032
    private const val TAG_PREFIX = "drataro-release:"
    private const val MANUAL_TAG_PREFIX = "drataro-notice:"
    /**
     * 15 × 60 × 1000 = 900,000 ms, so the job is meant to run every 15 minutes.
     */
    private const val PERIOD = 15 * 60 * 1000L

    fun ensureChannel(context: Context) {
        val channel = NotificationChannel(CHANNEL, "Lançamentos", NotificationManager.IMPORTANCE_DEFAULT)
            .apply { description = "Lançamentos que você segue e avisos da Drataro" }
        context.getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
    }

    /**
     * Before API 33 there is no runtime notification permission, so the check passes without
     * asking.
     */
    fun hasRuntimePermission(context: Context) = Build.VERSION.SDK_INT < 33 ||
        ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED

    fun canPost(context: Context): Boolean {
        val manager = context.getSystemService(NotificationManager::class.java)
        // If the channel has not been created, the safe call gives null, which differs from
        // IMPORTANCE_NONE. So a missing channel does not block posting, and postNotification
        // creates it afterwards.
        return hasRuntimePermission(context) && manager.areNotificationsEnabled() &&
            manager.getNotificationChannel(CHANNEL)?.importance != NotificationManager.IMPORTANCE_NONE
    }

    fun schedule(context: Context) {
        val scheduler = context.getSystemService(JobScheduler::class.java)
        // Returning while the job is pending keeps repeated calls from rebuilding the existing
        // periodic schedule.
        if (scheduler.getPendingJob(JOB_ID) != null) return
        scheduler.schedule(
            JobInfo.Builder(JOB_ID, ComponentName(context, ReleaseNotificationJob::class.java))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPersisted(true)
                .setPeriodic(PERIOD)
                .build()
        )
    }

    fun stop(context: Context) {
        context.getSystemService(JobScheduler::class.java).cancel(JOB_ID)
        // With an empty followed set, every release notification is cancelled.
        retainPosted(context, emptySet())
        val manager = context.getSystemService(NotificationManager::class.java)
        manager.activeNotifications
            .filter { it.tag?.startsWith(MANUAL_TAG_PREFIX) == true }
            .forEach { manager.cancel(it.tag, it.id) }
    }

    /**
     * Cancels release notifications whose tag, minus the prefix, is a title id not in followed.
     * Manual notices are left alone.
     */
    fun retainPosted(context: Context, followed: Set<String>) {
        val manager = context.getSystemService(NotificationManager::class.java)
        manager.activeNotifications
            .filter { it.tag?.startsWith(TAG_PREFIX) == true }
            .filterNot { it.tag.removePrefix(TAG_PREFIX) in followed }
            .forEach { manager.cancel(it.tag, it.id) }
    }

    fun post(context: Context, title: Title, releases: List<CatalogRelease>): Boolean {
        if (releases.isEmpty()) return false
        // For example, three releases give "3 novos episódios disponíveis". One episode gives its
        // own label, and one feature gives the movie text.
        val text = if (releases.size > 1) "${releases.size} novos episódios disponíveis"
        else if (releases.single().episode) releases.single().label else "Filme já disponível"
        val route = Uri.parse(BuildEnv.route("https://preview.streaming.example/")).buildUpon()
            .appendPath(title.slug).appendQueryParameter("lancamento", releases.last().id).build()
        return postNotification(context, TAG_PREFIX + title.id, title.title, text, route)
    }

    fun post(context: Context, notice: ManualNotice): Boolean {
        val route = Uri.parse(BuildEnv.route("https://preview.streaming.example/")).buildUpon()
            .apply { notice.titleSlug?.takeIf { "[a-z0-9-]{1,140}".toRegex().matches(it) }?.let(::appendPath) }
            .appendQueryParameter("aviso", notice.id).build()
        return postNotification(context, MANUAL_TAG_PREFIX + notice.id, notice.title, notice.message, route)
    }

    private fun postNotification(context: Context, tag: String, titleText: String, text: String, route: Uri): Boolean {
        if (!canPost(context)) return false
        ensureChannel(context)
        val intent = Intent(Intent.ACTION_VIEW, route, context, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        val pending = PendingIntent.getActivity(context, 0, intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val notification = Notification.Builder(context, CHANNEL)
            .setSmallIcon(R.drawable.ic_release_notification)
            .setLargeIcon(BitmapFactory.decodeResource(
                context.resources, R.drawable.drataro_icon,
                BitmapFactory.Options().apply { inSampleSize = 8 }))
            .setContentTitle(titleText).setContentText(text)
            .setStyle(Notification.BigTextStyle().bigText(text))
            .setContentIntent(pending).setAutoCancel(true).setVisibility(Notification.VISIBILITY_PRIVATE).build()
        return try {
            // The id is always 0, so the tag alone tells notifications apart. Posting the same
            // title again replaces its earlier notification.
            context.getSystemService(NotificationManager::class.java).notify(tag, 0, notification); true
        } catch (_: SecurityException) { false }
    }
}
