/*
 * Sorts each accelerometer reading as upright or flat, and acts only when the sorted posture
 * changes. Example: y of 8 with z of 9.5 counts as upright because y is tested first. x 0, y 2, z
 * 9.8 counts as flat. y 5, z 6 is skipped and leaves the last posture as it was.
 */
package com.torteren.screen.on.off.shake.lock.unlock.service

import android.hardware.Sensor
import android.hardware.SensorEvent
import kotlin.math.abs

/** Wakes the screen when the phone is raised upright and turns it off when it is laid flat. */
class RaiseToOnOffService : SensorService(Sensor.TYPE_ACCELEROMETER) {
    // The last posture seen: null until the first reading, which only sets it.
    private var upright: Boolean? = null

    override fun onSensorChanged(event: SensorEvent) {
        val nowUpright = when {
            event.values[1] > 7f -> true
            abs(event.values[2]) > 9f -> false
            else -> return
        }
        val before = upright
        upright = nowUpright
        if (before == null || before == nowUpright) return
        if (nowUpright) ScreenControl.turnOn(this) else ScreenControl.turnOff(this)
    }
}
