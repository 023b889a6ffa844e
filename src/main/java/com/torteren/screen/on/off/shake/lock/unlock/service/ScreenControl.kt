/*
 * Shared by every mode: toggle picks turnOff or turnOn according to whether the device is
 * interactive. turnOff does nothing without the MyAdminReceiver admin; otherwise it locks at once.
 * With old_tv_lock set, it first applies the stored volume, sound and vibration, then hands the
 * locking to TvStatic. turnOn holds a screen wake lock briefly.
 */
package com.torteren.screen.on.off.shake.lock.unlock.service

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.PowerManager
import android.os.Vibrator
import com.torteren.screen.on.off.shake.lock.unlock.R
import com.torteren.screen.on.off.shake.lock.unlock.reciver.MyAdminReceiver
import util.PreferenceStore

/** Turns the screen off or on for every mode, with the lock settings of PreferencesActivity. */
object ScreenControl {
    /**
     * The keys are the stored sound_name values. An unset or unlisted name plays no sound.
     */
    private val sounds = mapOf(
        "Bip Sound" to R.raw.sound1, "Soft Sound" to R.raw.sound2, "Tik-Tak Sound" to R.raw.sound3,
        "Drop Sound" to R.raw.sound4, "Game Theme Sound" to R.raw.sound5
    )

    fun toggle(context: Context) {
        if ((context.getSystemService(Context.POWER_SERVICE) as PowerManager).isInteractive) turnOff(context)
        else turnOn(context)
    }

    /** Locks the device when MyAdminReceiver is an active admin; with old_tv_lock, through TvStatic. */
    fun turnOff(context: Context) {
        val devicePolicyManager = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
        if (!devicePolicyManager.isAdminActive(ComponentName(context, MyAdminReceiver::class.java))) return
        if (!PreferenceStore.getBoolean(context, "old_tv_lock", false)) {
            devicePolicyManager.lockNow()
            return
        }
        val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
        // With no stored volume, the current music volume is written back, so the volume stays the
        // same.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, PreferenceStore.getIntOrDefault(context, "volume", volume), 0)
        // MediaPlayer.create can return null, and then nothing plays.
        sounds[PreferenceStore.getString(context, "sound_name")]?.let { MediaPlayer.create(context, it)?.startAndRelease() }
        val vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        // An unset vibration reads as 0 milliseconds.
        vibrator.vibrate(PreferenceStore.getInt(context, "vibration").toLong())
        // NEW_TASK lets this start from a service context. TvStatic locks the device when its
        // animation ends.
        context.startActivity(
            Intent(context, TvStatic::class.java).putExtra("animation", 0).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }

    fun turnOn(context: Context) {
        val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        val flags = PowerManager.SCREEN_BRIGHT_WAKE_LOCK or PowerManager.ACQUIRE_CAUSES_WAKEUP
        // The timeout releases the lock after 3000 ms, after which the screen follows its normal
        // timeout.
        powerManager.newWakeLock(flags, "ScreenOnOff:wake").acquire(3000)
    }
}

/** Plays the sound and frees the player once it ends. */
fun MediaPlayer.startAndRelease() {
    setOnCompletionListener { it.release() }
    start()
}
