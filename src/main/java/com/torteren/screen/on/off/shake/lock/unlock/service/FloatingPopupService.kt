/*
 * Adds one tappable TextView directly to the WindowManager when the service is created and removes
 * it when the service is destroyed, so the button lasts exactly as long as the service. A tap goes
 * to ScreenControl.turnOff, which does nothing unless MyAdminReceiver is an active device admin.
 */
package com.torteren.screen.on.off.shake.lock.unlock.service

import android.app.Service
import android.content.Intent
import android.graphics.Color
import android.graphics.PixelFormat
import android.os.IBinder
import android.view.Gravity
import android.view.WindowManager
import android.widget.TextView
import com.torteren.screen.on.off.shake.lock.unlock.R

/** A small floating button over other apps; a tap turns the screen off. */
class FloatingPopupService : Service() {
    private lateinit var button: TextView

    override fun onCreate() {
        super.onCreate()
        button = TextView(this)
        button.setText(R.string.screen_off)
        button.setTextColor(Color.WHITE)
        button.setBackgroundColor(Color.parseColor("#CC1565C0"))
        button.setPadding(24, 24, 24, 24)
        button.setOnClickListener { ScreenControl.turnOff(this) }
        // TYPE_APPLICATION_OVERLAY needs the display-over-other-apps permission.
        // FLAG_NOT_FOCUSABLE keeps key input with the app underneath.
        val params = WindowManager.LayoutParams(
            WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT
        )
        // Pins the button to the end edge, halfway down the screen.
        params.gravity = Gravity.END or Gravity.CENTER_VERTICAL
        (getSystemService(WINDOW_SERVICE) as WindowManager).addView(button, params)
    }

    override fun onDestroy() {
        (getSystemService(WINDOW_SERVICE) as WindowManager).removeView(button)
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null
}
