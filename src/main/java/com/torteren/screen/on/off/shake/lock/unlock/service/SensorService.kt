/*
 * Subclasses pass a sensor type and implement only onSensorChanged. onCreate registers this
 * service as the listener for the default sensor of that type at normal rate, and onDestroy
 * unregisters it. On a device without that sensor nothing is registered, so the service runs but
 * never reacts.
 */
package com.torteren.screen.on.off.shake.lock.unlock.service

import android.app.Service
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.IBinder

/** A service that listens to one sensor while it runs. */
abstract class SensorService(private val sensorType: Int) : Service(), SensorEventListener {
    private lateinit var sensorManager: SensorManager

    override fun onCreate() {
        super.onCreate()
        sensorManager = getSystemService(SENSOR_SERVICE) as SensorManager
        sensorManager.getDefaultSensor(sensorType)?.let {
            sensorManager.registerListener(this, it, SensorManager.SENSOR_DELAY_NORMAL)
        }
    }

    override fun onDestroy() {
        sensorManager.unregisterListener(this)
        super.onDestroy()
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}

    override fun onBind(intent: Intent?): IBinder? = null
}
