/*
 * A proximity reading counts as near when it is below the sensor's maximum range, and the screen
 * toggles only on a change from near to far. Example: with a range of 5, readings of 0 and then 5
 * toggle once.
 */
package com.torteren.screen.on.off.shake.lock.unlock.service

import android.hardware.Sensor
import android.hardware.SensorEvent

/** Toggles the screen when a hand is waved over the proximity sensor: near, then far again. */
class AutoOnOffService : SensorService(Sensor.TYPE_PROXIMITY) {
    private var near = false

    override fun onSensorChanged(event: SensorEvent) {
        val nowNear = event.values[0] < event.sensor.maximumRange
        if (near && !nowNear) ScreenControl.toggle(this)
        near = nowNear
    }
}
