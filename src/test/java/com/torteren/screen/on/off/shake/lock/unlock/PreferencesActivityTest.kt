/*
 * Robolectric tests drive PreferencesActivity and check what it writes to PreferenceStore and what
 * it does with sound, volume, vibration and the device-admin preview. Each test opens the activity
 * through open(), which also drains the main looper. Tests then reopen it to show that saved
 * values are read back, which relies on preferences lasting between instances within one test.
 * Playback is checked through MediaPlayer shadows: the @Before hook makes every data source
 * playable and collects each player created, and started() counts those in STARTED.
 */
package com.torteren.screen.on.off.shake.lock.unlock

import android.app.KeyguardManager
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.media.AudioManager
import android.os.Looper
import android.os.Vibrator
import android.view.View
import android.widget.SeekBar
import android.widget.Spinner
import com.torteren.screen.on.off.shake.lock.unlock.activity.PreferencesActivity
import com.torteren.screen.on.off.shake.lock.unlock.reciver.MyAdminReceiver
import com.torteren.screen.on.off.shake.lock.unlock.service.TvStatic
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo
import util.PreferenceStore
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PreferencesActivityTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * The create listener fills this in creation order and nothing clears it within a test, so
     * started() counts players from reopened activities too.
     */
    private val players = mutableListOf<ShadowMediaPlayer>()

    @Before
    fun playAnySound() {
        // MediaInfo(200, 0) gives every data source a 200 ms duration and no preparation delay, so
        // any sample the activity picks can be prepared and started.
        ShadowMediaPlayer.setMediaInfoProvider { MediaInfo(200, 0) }
        ShadowMediaPlayer.setCreateListener { _, shadow -> players.add(shadow) }
    }

    /**
     * setup() takes the activity through create, start and resume, and idling the main looper then
     * runs work posted during that, such as spinner selection callbacks, before any assertion.
     */
    private fun open() = Robolectric.buildActivity(PreferencesActivity::class.java).setup().get()
        .also { shadowOf(Looper.getMainLooper()).idle() }

    /**
     * A player counts only while it is in STARTED, so the assertions below read this as how many
     * samples have been started and are still playing.
     */
    private fun started() = players.count { it.state == ShadowMediaPlayer.State.STARTED }

    @Test
    fun oldTvToggleIsSavedAndDimsControls() {
        val activity = open()
        assertFalse(activity.findViewById<View>(R.id.tv_preview).isEnabled)
        assertEquals(0.5f, activity.findViewById<View>(R.id.seek_volume).alpha)
        activity.findViewById<View>(R.id.iv_tv_lock_enable).performClick()
        assertTrue(PreferenceStore.getBoolean(context, "old_tv_lock", false))
        val reopened = open()
        assertTrue(reopened.findViewById<View>(R.id.spinner_sound).isEnabled)
        assertEquals(View.VISIBLE, reopened.findViewById<View>(R.id.iv_tv_lock_disable).visibility)
        reopened.findViewById<View>(R.id.iv_tv_lock_disable).performClick()
        // The defaults are chosen against the expected value (false at the first check, true
        // here), so each check passes only if the click really stored a value, not if the key were
        // missing.
        assertFalse(PreferenceStore.getBoolean(context, "old_tv_lock", true))
        assertFalse(reopened.findViewById<View>(R.id.seek_vibration).isEnabled)
    }

    @Test
    fun soundChoiceIsSavedAndPlaysItsSample() {
        val spinner = open().findViewById<Spinner>(R.id.spinner_sound)
        assertEquals("Bip Sound", PreferenceStore.getString(context, "sound_name"))
        assertEquals(0, started())
        spinner.setSelection(3)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Drop Sound", PreferenceStore.getString(context, "sound_name"))
        assertEquals(1, started())
        // The reopened spinner takes its position from the saved name, and restoring that position
        // plays no sample, so the count stays at one.
        assertEquals(3, open().findViewById<Spinner>(R.id.spinner_sound).selectedItemPosition)
        assertEquals(1, started())
        // A selection reported without its row view, as after the activity is recreated.
        spinner.onItemSelectedListener!!.onItemSelected(spinner, null, 2, 2)
        assertEquals("Tik-Tak Sound", PreferenceStore.getString(context, "sound_name"))
    }

    @Test
    fun volumeIsAppliedAndSavedOnReleaseAndVibrationLengthIsSaved() {
        PreferenceStore.putString(context, "sound_name", "Soft Sound")
        val audio = context.getSystemService(AudioManager::class.java)
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 4, 0)
        val activity = open()
        val volume = activity.findViewById<SeekBar>(R.id.seek_volume)
        // No volume saved yet: the device's own volume is kept.
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC))
        assertEquals(4, volume.progress)
        // Setting progress from code does not call onStopTrackingTouch, so the test calls it to
        // imitate lifting the finger; only then is 7 applied to STREAM_MUSIC, saved and a sample
        // started.
        volume.progress = 7
        shadowOf(volume).onSeekBarChangeListener.onStopTrackingTouch(volume)
        assertEquals(7, audio.getStreamVolume(AudioManager.STREAM_MUSIC))
        assertEquals(7, PreferenceStore.getInt(context, "volume"))
        assertEquals(1, started())

        // Vibration reacts to the progress change itself with no release step: the vibrator shadow
        // records a 300 ms buzz and the value is saved.
        activity.findViewById<SeekBar>(R.id.seek_vibration).progress = 300
        assertEquals(300L, shadowOf(context.getSystemService(Vibrator::class.java)).milliseconds)
        assertEquals(300, PreferenceStore.getInt(context, "vibration"))
    }

    @Test
    fun previewAsksForAdminThenShowsTheOldTvLock() {
        val activity = open()
        // performClick calls the listener even though tv_preview is disabled while old_tv_lock is
        // unset, so the preview runs here and, with no active admin, asks for one under request
        // code 111.
        activity.findViewById<View>(R.id.tv_preview).performClick()
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, request.intent.action)
        assertEquals(111, request.requestCode)

        val admin = ComponentName(context, MyAdminReceiver::class.java)
        shadowOf(context.getSystemService(DevicePolicyManager::class.java)).setActiveAdmin(admin)
        activity.findViewById<View>(R.id.tv_preview).performClick()
        val tv = shadowOf(activity).nextStartedActivity
        assertEquals(TvStatic::class.java.name, tv.component!!.className)
        assertEquals(0, tv.getIntExtra("animation", -1))

        val effect = Robolectric.buildActivity(TvStatic::class.java, tv).setup().get()
        // Advancing one second runs TvStatic's posted work; by then the keyguard reports locked
        // and the effect activity is finishing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue(context.getSystemService(KeyguardManager::class.java).isKeyguardLocked)
        assertTrue(effect.isFinishing)

        activity.findViewById<View>(R.id.iv_back).performClick()
        assertTrue(activity.isFinishing)
    }
}
