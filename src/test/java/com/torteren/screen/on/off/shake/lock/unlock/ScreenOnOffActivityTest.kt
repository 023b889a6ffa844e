/*
 * Robolectric tests check how ScreenOnOffActivity turns each screen mode on and off. A click on a
 * mode's on view checks overlay permission, saves the mode name under which_service_on, starts the
 * mode's service together with PhoneStickyService, shows a toast and swaps the on and off views.
 * running() fakes the services the system reports, which a freshly opened activity reads to show a
 * mode as on. started() and stopped() drain the shadow's queues of service intents into sets of
 * class names.
 */
package com.torteren.screen.on.off.shake.lock.unlock

import android.app.Activity
import android.app.ActivityManager
import android.content.ComponentName
import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Looper
import android.provider.Settings
import android.view.View
import com.torteren.screen.on.off.shake.lock.unlock.activity.MainActivity
import com.torteren.screen.on.off.shake.lock.unlock.activity.PermissionGuideActivity
import com.torteren.screen.on.off.shake.lock.unlock.activity.ScreenOnOffActivity
import com.torteren.screen.on.off.shake.lock.unlock.service.FloatingPopupService
import com.torteren.screen.on.off.shake.lock.unlock.service.PhoneStickyService
import com.torteren.screen.on.off.shake.lock.unlock.service.RaiseToOnOffService
import com.torteren.screen.on.off.shake.lock.unlock.service.ShakeOnOffService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast
import util.PreferenceStore
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ScreenOnOffActivityTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    private fun open() = Robolectric.buildActivity(ScreenOnOffActivity::class.java).setup().get()

    /**
     * Replaces the running-service list that ActivityManager reports, so an activity opened
     * afterwards sees these services as running.
     */
    private fun running(vararg services: Class<*>) {
        val infos = services.map { ActivityManager.RunningServiceInfo().apply { service = ComponentName(context, it) } }
        shadowOf(context.getSystemService(ActivityManager::class.java)).setServices(infos)
    }

    /**
     * Pulls intents until the shadow returns null; each call empties the queue, so a second call
     * in a row gives an empty set.
     */
    private fun started(activity: Activity) = generateSequence { shadowOf(activity).nextStartedService }.map { it.component!!.className }.toSet()

    private fun stopped(activity: Activity) = generateSequence { shadowOf(activity).nextStoppedService }.map { it.component!!.className }.toSet()

    private fun which() = PreferenceStore.getString(context, "which_service_on")

    @Test
    fun modeTurnsOnAndOffWithPermission() {
        ShadowSettings.setCanDrawOverlays(true)
        val activity = open()
        // With overlay permission granted, one click starts both the mode service and
        // PhoneStickyService, saves shake and shows the off view.
        activity.findViewById<View>(R.id.shake_on_view).performClick()
        assertEquals("Shake screen enable", ShadowToast.getTextOfLatestToast())
        assertEquals("shake", which())
        assertEquals(setOf(ShakeOnOffService::class.java.name, PhoneStickyService::class.java.name), started(activity))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.shake_off_view).visibility)

        running(ShakeOnOffService::class.java, PhoneStickyService::class.java)
        val reopened = open()
        assertEquals(View.GONE, reopened.findViewById<View>(R.id.shake_on_view).visibility)
        reopened.findViewById<View>(R.id.shake_off_view).performClick()
        assertEquals("Shake screen disable", ShadowToast.getTextOfLatestToast())
        // Turning a mode off stores a single space rather than removing the key, and stops the
        // same two services.
        assertEquals(" ", which())
        assertEquals(setOf(ShakeOnOffService::class.java.name, PhoneStickyService::class.java.name), stopped(reopened))
        assertEquals(View.VISIBLE, reopened.findViewById<View>(R.id.shake_on_view).visibility)
    }

    @Test
    fun anotherModeStopsTheRunningOne() {
        ShadowSettings.setCanDrawOverlays(true)
        running(ShakeOnOffService::class.java, PhoneStickyService::class.java)
        val activity = open()
        // Choosing raise while shake is running stops the shake service, starts raise and swaps
        // the views of both rows.
        activity.findViewById<View>(R.id.raise_on_view).performClick()
        assertEquals("raise", which())
        assertTrue(ShakeOnOffService::class.java.name in stopped(activity))
        assertTrue(RaiseToOnOffService::class.java.name in started(activity))
        assertEquals(View.GONE, activity.findViewById<View>(R.id.shake_off_view).visibility)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.raise_off_view).visibility)
    }

    @Test
    fun withoutPermissionAsksThenTurnsOnWhenGranted() {
        ShadowSettings.setCanDrawOverlays(false)
        val activity = open()
        activity.findViewById<View>(R.id.floating_on_view).performClick()
        // Without overlay permission the click asks for it under request code 1234 instead of
        // starting a service.
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, request.intent.action)
        assertEquals(1234, request.requestCode)
        // The guide screen is launched only after a delay, so the clock has to move 300 ms before
        // its intent is queued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        val guideIntent = shadowOf(activity).nextStartedActivity
        assertEquals(PermissionGuideActivity::class.java.name, guideIntent.component!!.className)
        val guide = Robolectric.buildActivity(PermissionGuideActivity::class.java, guideIntent).setup().get()
        // Tapping the guide's root view finishes it.
        guide.findViewById<android.view.ViewGroup>(android.R.id.content).getChildAt(0).performClick()
        assertTrue(guide.isFinishing)

        ShadowSettings.setCanDrawOverlays(true)
        // The result is matched to the earlier request by its intent; with permission now granted,
        // the requested floating mode is turned on.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null)
        assertEquals("Floating popup screen enable", ShadowToast.getTextOfLatestToast())
        assertEquals("floating", which())
        assertTrue(FloatingPopupService::class.java.name in started(activity))
    }

    @Test
    fun autoWithoutProximitySensorOnlyToasts() {
        ShadowSettings.setCanDrawOverlays(true)
        val activity = open()
        activity.findViewById<View>(R.id.auto_on_view).performClick()
        assertEquals("This device does not support auto wave screen on off.", ShadowToast.getTextOfLatestToast())
        // With no proximity sensor registered the click only shows a toast and starts nothing; the
        // sensor is looked up at click time, so once one is added the same click turns auto on.
        assertNull(shadowOf(activity).nextStartedService)
        val sensorManager = context.getSystemService(SensorManager::class.java)
        shadowOf(sensorManager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY))
        activity.findViewById<View>(R.id.auto_on_view).performClick()
        assertEquals("auto", which())
    }

    @Test
    fun backGoesToTheLauncher() {
        val activity = open()
        activity.findViewById<View>(R.id.back_button).performClick()
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertTrue(activity.isFinishing)
    }
}
