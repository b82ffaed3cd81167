/*
 * Keeps one status-bar notification in step with the download counts. Each call is compared with
 * the last pair seen, and an unchanged pair does nothing. When both counts are zero or below, the
 * notification is cancelled. Otherwise it is rebuilt and posted under a fixed id, so it replaces
 * the earlier one. The method is synchronized, so the last-seen pair and the posted notification
 * stay in step across threads.
 */
package com.pririnex.cwkj.torrent

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build

/**
 * 状态栏下载通知：随下载统计更新，活动与完成数都为 0 时取消；只在计数变化时动作。
 */
class AndroidDownloadNotifier(context: Context) {
    /**
     * Keeps the application context, or the given context if it has none, so no Activity is held.
     */
    private val appContext = context.applicationContext ?: context
    /**
     * If the service is not available, manager is null and calls only update the stored counts.
     */
    private val manager = appContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager?
    private var lastActive = 0
    /**
     * Both counts start at 0, so a first call of (0, 0) returns at once and cancels nothing.
     */
    private var lastCompleted = 0

    @Synchronized
    fun onDownloadActivityChanged(activeTasks: Int, completedTasks: Int) {
        if (activeTasks == lastActive && completedTasks == lastCompleted) return
        // The counts are stored before the manager check, so a repeated pair is skipped even when
        // there is no manager.
        lastActive = activeTasks
        lastCompleted = completedTasks
        val nm = manager ?: return
        // Negative counts are treated like zero; for example (0, -1) cancels the notification.
        if (activeTasks <= 0 && completedTasks <= 0) {
            nm.cancel(NOTIFICATION_ID)
            return
        }
        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel whose id already exists does not reset the importance it already
            // has, so this is repeated on every post.
            nm.createNotificationChannel(NotificationChannel(CHANNEL_ID, "下载", NotificationManager.IMPORTANCE_LOW))
            Notification.Builder(appContext, CHANNEL_ID)
        } else {
            @Suppress("DEPRECATION") Notification.Builder(appContext)
        }
        val notification = builder
            .setSmallIcon(if (activeTasks > 0) android.R.drawable.stat_sys_download else android.R.drawable.stat_sys_download_done)
            .setContentTitle(if (activeTasks > 0) "正在下载 $activeTasks 个任务" else "下载完成")
            .setContentText("下载中 $activeTasks · 已完成 $completedTasks")
            .setOngoing(activeTasks > 0)
            .setOnlyAlertOnce(true)
            .build()
        // Any exception from notify is swallowed, so the caller reporting download counts never
        // sees it.
        runCatching { nm.notify(NOTIFICATION_ID, notification) }
    }

    companion object {
        const val CHANNEL_ID = "cwkj_downloads"
        /**
         * A fixed id makes each post replace the same notification and lets cancel remove it.
         */
        const val NOTIFICATION_ID = 0x7d01
    }
}
