/*
 * Registers a SCREEN_ON receiver for as long as the service exists. On each screen-on, while
 * ENABLE_GESTURE is true, it starts GestureLockActivity tagged with fromWhere LockState. The flag
 * is read on every broadcast, so changing it takes effect without restarting the service.
 */
package com.torteren.screen.on.off.shake.lock.unlock.service

import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.IBinder
import com.torteren.screen.on.off.shake.lock.unlock.activity.GestureLockActivity
import prefs.PrefsHelper

/** While it runs, asks for the saved gesture each time the screen comes on with ENABLE_GESTURE on. */
class LockStateService : Service() {
    private val screenOnReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (!PrefsHelper.instance.getBoolean("ENABLE_GESTURE", false)) return
            // NEW_TASK is needed because the activity is started from a service rather than from
            // an activity.
            startActivity(
                Intent(context, GestureLockActivity::class.java).putExtra("fromWhere", "LockState")
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        }
    }

    override fun onCreate() {
        super.onCreate()
        // PrefsHelper has to be bound before the receiver can fire, because the receiver reads
        // through it.
        PrefsHelper.instance.setup(this)
        registerReceiver(screenOnReceiver, IntentFilter(Intent.ACTION_SCREEN_ON))
    }

    override fun onDestroy() {
        unregisterReceiver(screenOnReceiver)
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null
}
