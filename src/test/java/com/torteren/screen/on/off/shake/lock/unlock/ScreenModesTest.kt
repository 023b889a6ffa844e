/*
 * Robolectric tests check ScreenControl.turnOff and the services that switch the screen from
 * sensors, a floating button or a sticky foreground notification. Both sensors are registered with
 * the shadow SensorManager before each test, and sense() sends a reading to every listener
 * registered for it. locked() reads the keyguard as the sign of a turned-off screen, and woken()
 * reads the latest wake lock as the sign of a wake. admin() must run first in any test that
 * expects locking. Services come from Robolectric.buildService, and stopsListening() ends each
 * sensor test by destroying the service.
 */
package com.torteren.screen.on.off.shake.lock.unlock

import android.app.KeyguardManager
import android.app.Service
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.PowerManager
import android.os.SystemClock
import android.os.Vibrator
import android.view.WindowManager
import com.torteren.screen.on.off.shake.lock.unlock.reciver.MyAdminReceiver
import com.torteren.screen.on.off.shake.lock.unlock.service.AutoOnOffService
import com.torteren.screen.on.off.shake.lock.unlock.service.FloatingPopupService
import com.torteren.screen.on.off.shake.lock.unlock.service.PhoneStickyService
import com.torteren.screen.on.off.shake.lock.unlock.service.RaiseToOnOffService
import com.torteren.screen.on.off.shake.lock.unlock.service.ScreenControl
import com.torteren.screen.on.off.shake.lock.unlock.service.ShakeOnOffService
import com.torteren.screen.on.off.shake.lock.unlock.service.TvStatic
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowPowerManager
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowWindowManagerImpl
import util.PreferenceStore
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ScreenModesTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val sensorManager = context.getSystemService(SensorManager::class.java)
    private val accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)
    /**
     * A maximum range of 5 lets the wave test send 5 as a far reading and 0 as near.
     */
    private val proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY).also { shadowOf(it).setMaximumRange(5f) }

    @Before
    fun sensors() {
        shadowOf(sensorManager).addSensor(accelerometer)
        shadowOf(sensorManager).addSensor(proximity)
    }

    /**
     * Marks MyAdminReceiver as an active device admin; until this runs, ScreenControl.turnOff
     * leaves the keyguard unlocked.
     */
    private fun admin() = shadowOf(context.getSystemService(DevicePolicyManager::class.java))
        .setActiveAdmin(ComponentName(context, MyAdminReceiver::class.java))

    private fun screenOn(on: Boolean) = shadowOf(context.getSystemService(PowerManager::class.java)).setIsInteractive(on)

    private fun locked() = context.getSystemService(KeyguardManager::class.java).isKeyguardLocked

    /**
     * True only while the most recently created wake lock is held; with no wake lock at all the
     * safe call makes it false.
     */
    private fun woken() = ShadowPowerManager.getLatestWakeLock()?.isHeld == true

    private fun sense(sensor: Sensor, vararg values: Float) =
        shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, values).build())

    /**
     * Works only for services that are themselves the SensorEventListener; it checks the service
     * is registered after create() and unregistered after destroy().
     */
    private fun <T : Service> stopsListening(controller: org.robolectric.android.controller.ServiceController<T>) {
        val service = controller.get() as android.hardware.SensorEventListener
        assertTrue(shadowOf(sensorManager).hasListener(service))
        controller.destroy()
        assertFalse(shadowOf(sensorManager).hasListener(service))
    }

    @Test
    fun turningOffNeedsAdminAndOldTvLockGoesThroughTvStatic() {
        ScreenControl.turnOff(context)
        assertFalse(locked())
        admin()
        ScreenControl.turnOff(context)
        assertTrue(locked())

        // With old_tv_lock on, turnOff plays the saved sound, vibrates for the saved 250 ms and
        // starts TvStatic, and the media provider makes that sample playable.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(200, 0) }
        var played: ShadowMediaPlayer? = null
        ShadowMediaPlayer.setCreateListener { _, shadow -> played = shadow }
        PreferenceStore.putBoolean(context, "old_tv_lock", true)
        PreferenceStore.putString(context, "sound_name", "Drop Sound")
        PreferenceStore.putInt(context, "vibration", 250)
        ScreenControl.turnOff(context)
        assertEquals(ShadowMediaPlayer.State.STARTED, played!!.state)
        assertEquals(250L, shadowOf(context.getSystemService(Vibrator::class.java)).milliseconds)
        // turnOff was given the application context, so the launch is read from the application's
        // shadow.
        val tv = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(TvStatic::class.java.name, tv.component!!.className)
    }

    @Test
    fun shakeTogglesTheScreenPastTheThresholdOnceASecond() {
        admin()
        val controller = Robolectric.buildService(ShakeOnOffService::class.java).create()
        // A reading of 0, 9.8, 12 leaves the screen alone, while the next one, with x at 30, goes
        // past the threshold and locks.
        sense(accelerometer, 0f, 9.8f, 12f)
        assertFalse(locked())
        sense(accelerometer, 30f, 9.8f, 5f)
        assertTrue(locked())
        // With the screen marked off the next shake should wake, but it comes at the same clock
        // time as the lock and is ignored; a shake acquires the wake lock only after the clock
        // moves 1000 ms.
        screenOn(false)
        sense(accelerometer, 30f, 9.8f, 5f)
        assertFalse(woken())
        ShadowSystemClock.advanceBy(Duration.ofMillis(1000))
        sense(accelerometer, 30f, 9.8f, 5f)
        assertTrue(woken())
        stopsListening(controller)
    }

    @Test
    fun waveOverProximityTogglesTheScreen() {
        admin()
        val controller = Robolectric.buildService(AutoOnOffService::class.java).create()
        // 5 is the maximum range and reads as far; a far reading alone and then a near one do
        // nothing, and only far after near, a wave, locks.
        sense(proximity, 5f)
        assertFalse(locked())
        sense(proximity, 0f)
        assertFalse(locked())
        sense(proximity, 5f)
        assertTrue(locked())
        stopsListening(controller)
    }

    @Test
    fun raiseWakesAndLayingFlatLocks() {
        admin()
        val controller = Robolectric.buildService(RaiseToOnOffService::class.java).create()
        // Lying flat at the start does not lock; y 6, z 6 is not upright enough to wake, y 9, z 3
        // is, and lying flat after that locks.
        sense(accelerometer, 0f, 0.5f, 9.7f)
        assertFalse(locked())
        sense(accelerometer, 0f, 6f, 6f)
        assertFalse(woken())
        sense(accelerometer, 0f, 9f, 3f)
        assertTrue(woken())
        sense(accelerometer, 0f, 0.5f, 9.7f)
        assertTrue(locked())
        stopsListening(controller)
    }

    @Test
    fun floatingButtonTurnsTheScreenOffAndGoesWithTheService() {
        admin()
        val controller = Robolectric.buildService(FloatingPopupService::class.java).create()
        // The views are read from the service's own WindowManager, where its popup goes; create()
        // adds exactly one, clicking it locks and destroy() removes it.
        val windows = Shadow.extract<ShadowWindowManagerImpl>(controller.get().getSystemService(WindowManager::class.java))
        assertEquals(1, windows.views.size)
        windows.views[0].performClick()
        assertTrue(locked())
        controller.destroy()
        assertEquals(0, windows.views.size)
    }

    @Test
    fun stickyServiceKeepsTheChosenModeRunning() {
        PreferenceStore.putString(context, "which_service_on", "raise")
        val controller = Robolectric.buildService(PhoneStickyService::class.java).create()
        // A null intent is what Android passes when it restarts a sticky service, so
        // onStartCommand has to handle it.
        assertEquals(Service.START_STICKY, controller.get().onStartCommand(null, 0, 1))
        val notification = shadowOf(controller.get()).lastForegroundNotification
        assertTrue(notification.flags and android.app.Notification.FLAG_ONGOING_EVENT != 0)
        // The mode service to start follows the saved which_service_on value, here raise.
        val mode = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService
        assertEquals(RaiseToOnOffService::class.java.name, mode.component!!.className)
        controller.destroy()
        assertTrue(shadowOf(controller.get()).isForegroundStopped)
    }
}
