/*
 * Divides the acceleration magnitude by standard gravity, so a phone at rest reads about 1 g.
 * Example: a reading of (0, 0, 29.4) gives about 3.0 g. That toggles the screen and ignores
 * further shakes for 1000 ms of elapsed realtime; quietUntil starts at 0, so the first shake
 * always passes.
 */
package com.torteren.screen.on.off.shake.lock.unlock.service

import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorManager
import android.os.SystemClock
import kotlin.math.sqrt

/** Toggles the screen when the phone is shaken: more than 2.5 g, at most once a second. */
class ShakeOnOffService : SensorService(Sensor.TYPE_ACCELEROMETER) {
    private var quietUntil = 0L

    override fun onSensorChanged(event: SensorEvent) {
        val (x, y, z) = event.values
        val now = SystemClock.elapsedRealtime()
        if (sqrt(x * x + y * y + z * z) / SensorManager.GRAVITY_EARTH > 2.5f && now >= quietUntil) {
            quietUntil = now + 1000
            ScreenControl.toggle(this)
        }
    }
}
