/*
 * Drives GestureLockActivity under Robolectric with real touch events on its gesture view. It
 * checks the status text, the saved gesture file, the previews file, the stored flags and the
 * activity result. Robolectric gives each test a fresh application, so tests that need a saved
 * gesture create one first. Overlay permission is granted before every test; only the overlay test
 * revokes it.
 */
package com.torteren.screen.on.off.shake.lock.unlock

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.gesture.GestureLibraries
import android.os.Looper
import android.os.SystemClock
import android.os.Vibrator
import android.provider.Settings
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.torteren.screen.on.off.shake.lock.unlock.activity.GestureLockActivity
import com.torteren.screen.on.off.shake.lock.unlock.service.LockStateService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast
import prefs.PrefsHelper
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class GestureLockTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * Two shapes that the tests expect not to match each other at the default level: a Z through
     * four corners and an L through three.
     */
    private val zigzag = listOf(100f to 100f, 400f to 100f, 100f to 400f, 400f to 400f)
    private val corner = listOf(100f to 100f, 100f to 400f, 400f to 400f)
    /**
     * A getter, so each use opens and loads the file again and sees the latest save.
     */
    private val library get() = GestureLibraries.fromFile(File(context.filesDir, "gesture.lock")).apply { load() }

    /**
     * When the permission is missing, the activity asks for it in a dialog first, as the overlay
     * test shows.
     */
    @Before
    fun allowOverlays() = ShadowSettings.setCanDrawOverlays(true)

    private fun open(vararg extras: Pair<String, Any>): GestureLockActivity {
        val intent = Intent(context, GestureLockActivity::class.java).putExtra("fromWhere", "Main")
        // Booleans go in as booleans and anything else as its string form, so "MODE" to "APP"
        // arrives as a String extra.
        extras.forEach { (key, value) -> if (value is Boolean) intent.putExtra(key, value) else intent.putExtra(key, "$value") }
        return Robolectric.buildActivity(GestureLockActivity::class.java, intent).setup().get()
    }

    /** Draws through the points with a finger on the gesture view, then waits for the view to decide. */
    private fun draw(activity: Activity, points: List<Pair<Float, Float>>) {
        val view = activity.findViewById<View>(R.id.gestureLock)
        val start = SystemClock.uptimeMillis()
        var step = 0
        // Event times step by 10 ms from start, and step++ numbers the events 0, 1, 2 and so on.
        // For zigzag: down is at step 0, the 30 moves are at steps 1 to 30, and up is at step 31,
        // 310 ms after start.
        fun touch(action: Int, x: Float, y: Float) =
            view.dispatchTouchEvent(MotionEvent.obtain(start, start + 10L * step++, action, x, y, 0))
        touch(MotionEvent.ACTION_DOWN, points[0].first, points[0].second)
        // Each segment gets ten evenly spaced points, and the tenth lands on its end. Example:
        // from (100,100) to (400,100), i = 1 gives (130,100).
        points.zipWithNext().forEach { (a, b) ->
            for (i in 1..10) touch(MotionEvent.ACTION_MOVE, a.first + (b.first - a.first) * i / 10, a.second + (b.second - a.second) * i / 10)
        }
        touch(MotionEvent.ACTION_UP, points.last().first, points.last().second)
        // Advances the main looper's clock by a second, so callbacks the view posts after the
        // finger lifts run before the test checks anything.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }

    private fun status(activity: Activity) = activity.findViewById<TextView>(R.id.statusText).text.toString()

    /**
     * Draws the same shape twice, which creates and confirms a saved gesture.
     */
    private fun create(points: List<Pair<Float, Float>>) = open().also { draw(it, points); draw(it, points) }

    /**
     * After the first drawing, the status asks for confirmation and the preview appears. After the
     * second, the gesture is saved under the app's own package and a non-empty preview is stored.
     * ENABLE_GESTURE is then on, and the activity finishes with RESULT_OK.
     */
    @Test
    fun createConfirmSavesGestureAndPreview() {
        val activity = open()
        assertEquals(context.getString(R.string.draw_gesture), status(activity))
        draw(activity, zigzag)
        assertEquals(context.getString(R.string.confirm_gesture), status(activity))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.previewLayout).visibility)
        draw(activity, zigzag)
        assertTrue(File(context.filesDir, "gesture.lock").exists())
        assertNotNull(library.getGestures(context.packageName))
        val previews = context.getSharedPreferences("gesture_previews", Context.MODE_PRIVATE)
        assertTrue(previews.getString(context.packageName, "")!!.isNotEmpty())
        assertTrue(PrefsHelper.instance.getBoolean("ENABLE_GESTURE", false))
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun mismatchAndClearDropTheFirstDrawing() {
        // Launched with no extras: clear works without fromWhere too.
        val activity = Robolectric.buildActivity(GestureLockActivity::class.java).setup().get()
        draw(activity, zigzag)
        // A different second shape is a mismatch: nothing is saved and the activity stays open.
        draw(activity, corner)
        assertFalse(File(context.filesDir, "gesture.lock").exists())
        assertFalse(activity.isFinishing)
        draw(activity, zigzag)
        // The Clear button, last under the gesture view, reaches onClear through android:onClick.
        (activity.findViewById<View>(R.id.gestureLock).parent as ViewGroup).let { it.getChildAt(it.childCount - 1) }.performClick()
        // Clearing hides the preview, so drawing corner twice is a fresh create that finishes the
        // activity.
        assertEquals(View.INVISIBLE, activity.findViewById<View>(R.id.previewLayout).visibility)
        draw(activity, corner)
        draw(activity, corner)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun verifyUnlocksOnlyWithTheSavedGesture() {
        create(zigzag)
        // With a gesture saved, opening without verify_n_create starts in verify mode and also
        // starts LockStateService.
        val activity = open()
        assertEquals(context.getString(R.string.verify_gesture), status(activity))
        assertEquals(LockStateService::class.java.name, shadowOf(activity).nextStartedService.component!!.className)
        draw(activity, corner)
        assertFalse(activity.isFinishing)
        // A near copy passes at the activity's level 2, not at a level it can't reach.
        val nearCopy = zigzag.map { (x, y) -> x + y / 20 to y }
        // The level is read on every drawing, so changing it here applies to the next draw on the
        // activity already open.
        PrefsHelper.instance.putInt("KEY_GESTURE_LEVEL", 1000)
        draw(activity, nearCopy)
        assertFalse(activity.isFinishing)
        PrefsHelper.instance.putInt("KEY_GESTURE_LEVEL", 2)
        draw(activity, nearCopy)
        // A successful unlock vibrates for 100 ms before the activity finishes with RESULT_OK.
        assertEquals(100L, shadowOf(context.getSystemService(Vibrator::class.java)).milliseconds)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun verifyThenCreateReplacesTheGesture() {
        create(zigzag)
        // With verify_n_create, the first drawing checks the saved gesture and switches to the
        // draw prompt. Two more drawings replace the gesture and leave exactly one entry, and a
        // new verify then accepts corner.
        val activity = open("verify_n_create" to true)
        draw(activity, zigzag)
        assertFalse(activity.isFinishing)
        assertEquals(context.getString(R.string.draw_gesture), status(activity))
        draw(activity, corner)
        draw(activity, corner)
        assertTrue(activity.isFinishing)
        assertEquals(1, library.getGestures(context.packageName).size)
        val verify = open()
        draw(verify, corner)
        assertTrue(verify.isFinishing)
    }

    @Test
    fun gestureForAnotherApp() {
        // MODE APP with PackageName saves the gesture and the preview under that package, and
        // nothing under the app's own package.
        val activity = open("MODE" to "APP", "PackageName" to "com.example.other")
        draw(activity, zigzag)
        draw(activity, zigzag)
        assertNotNull(library.getGestures("com.example.other"))
        assertNull(library.getGestures(context.packageName))
        val previews = context.getSharedPreferences("gesture_previews", Context.MODE_PRIVATE)
        assertTrue(previews.contains("com.example.other"))
    }

    @Test
    fun overlayDialogEnablesOrCancelsAndBackCloses() {
        ShadowSettings.setCanDrawOverlays(false)
        val activity = open()
        // The missing permission brings up an alert, and its positive button opens the overlay
        // settings for a result.
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, request.intent.action)
        assertEquals(1235, request.requestCode)
        // Back from the settings still without the permission: asked again.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null)
        val again = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        // !== compares identity, so this checks that a new dialog is showing rather than the first
        // one again.
        assertTrue(again !== dialog && again.isShowing)
        again.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // Declining shows the overlay_denially toast and closes the activity.
        assertEquals(context.getString(R.string.overlay_denially), ShadowToast.getTextOfLatestToast())
        assertTrue(activity.isFinishing)

        ShadowSettings.setCanDrawOverlays(true)
        val other = open()
        other.findViewById<View>(R.id.icoBack).performClick()
        assertTrue(other.isFinishing)
    }

    @Test
    fun lockStateServiceAsksForTheGestureWhenTheScreenComesOn() {
        // create() alone runs onCreate, which registers the screen-on receiver that the broadcasts
        // below reach.
        Robolectric.buildService(LockStateService::class.java).create()
        context.sendBroadcast(Intent(Intent.ACTION_SCREEN_ON))
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity)
        PrefsHelper.instance.putBoolean("ENABLE_GESTURE", true)
        context.sendBroadcast(Intent(Intent.ACTION_SCREEN_ON))
        shadowOf(Looper.getMainLooper()).idle()
        // With the flag on, the next screen-on starts GestureLockActivity.
        val lock = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(GestureLockActivity::class.java.name, lock.component!!.className)
    }
}
