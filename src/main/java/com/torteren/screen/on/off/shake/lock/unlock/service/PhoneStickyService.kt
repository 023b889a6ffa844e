/*
 * On every start command it becomes a foreground service with an ongoing low-importance
 * notification, then starts the mode service named by which_service_on. START_STICKY asks the
 * system to recreate it after it is killed, which runs this path again and restarts the mode.
 */
package com.torteren.screen.on.off.shake.lock.unlock.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.IBinder
import com.torteren.screen.on.off.shake.lock.unlock.R
import util.PreferenceStore

/** Keeps the mode in which_service_on running: sticky, in the foreground with an ongoing notification. */
class PhoneStickyService : Service() {
    /**
     * Maps each which_service_on value to a service. A missing or unknown value starts none of
     * them.
     */
    private val modes = mapOf(
        "shake" to ShakeOnOffService::class.java, "auto" to AutoOnOffService::class.java,
        "raise" to RaiseToOnOffService::class.java, "floating" to FloatingPopupService::class.java
    )

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val channel = NotificationChannel("sticky", getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW)
        getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
        val notification = Notification.Builder(this, "sticky").setSmallIcon(R.drawable.dialog_icon)
            .setContentTitle(getString(R.string.sticky_running)).setOngoing(true).build()
        // The notification id is fixed at 1, so repeated starts replace the same notification.
        startForeground(1, notification)
        modes[PreferenceStore.getString(this, "which_service_on")]?.let { startService(Intent(this, it)) }
        return START_STICKY
    }

    override fun onDestroy() {
        stopForeground(STOP_FOREGROUND_REMOVE)
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null
}
