/*
 * Shows and saves a sound choice, a music-stream volume and a vibration length, plus an on/off
 * switch stored as old_tv_lock that enables or greys out those controls. onCreate binds views in
 * initViews, then volumeControl restores saved values into the seek bars and spinner and attaches
 * their listeners; onResume reapplies the saved volume and refreshes the banner. Sample sounds
 * come from res/raw in the volume and preview paths and from asset .wav files in the spinner path,
 * so each name in soundNames is matched by string in four separate when blocks. The preview button
 * plays the chosen sound and vibration, then either requests device admin for MyAdminReceiver or
 * starts TvStatic.
 */
package com.torteren.screen.on.off.shake.lock.unlock.activity

import android.annotation.SuppressLint
import android.app.Activity
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Bundle
import android.os.Vibrator
import android.util.Log
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.google.firebase.analytics.FirebaseAnalytics
import com.torteren.screen.on.off.shake.lock.unlock.R
import com.torteren.screen.on.off.shake.lock.unlock.reciver.MyAdminReceiver
import com.torteren.screen.on.off.shake.lock.unlock.service.TvStatic
import com.torteren.screen.on.off.shake.lock.unlock.service.startAndRelease

import util.AnalyticsLogger
import util.PreferenceStore

import ads.AdHelper
import ads.BannerHelper

class PreferencesActivity : AppCompatActivity(), View.OnClickListener {
    /**
     * Holds this activity itself, set in onCreate; used as the Context for several PreferenceStore
     * writes and for the admin ComponentName.
     */
    private lateinit var activity: Activity
    /**
     * Refreshed on every preview click from DevicePolicyManager; it decides between asking for
     * admin rights and starting TvStatic.
     */
    private var adminActive: Boolean = false
    private lateinit var seekVolume: SeekBar
    private lateinit var seekVibration: SeekBar
    /**
     * Music-stream index shared by the volume listeners and onResume: onProgressChanged only
     * records it, and it is applied and saved when the finger is lifted.
     */
    private var volumeLevel: Int = 0
    private lateinit var previewTextView: TextView
    private lateinit var backImageView: ImageView
    private lateinit var tvLockEnable: ImageView
    private lateinit var tvLockDisable: ImageView
    /**
     * Vibration length in milliseconds; the 500 start value is replaced by the first vibration
     * seek bar change.
     */
    private var duration = 500
    // The first selection comes from setting up the spinner, not from the user
    private var handled: Boolean = false
    private lateinit var spinnerSound: Spinner

    /**
     * Spinner index of the saved sound, worked out near the end of volumeControl.
     */
    private var soundPosition = 0
    private var bannerView: View? = null
    private lateinit var mFirebaseAnalytics: FirebaseAnalytics

    /**
     * initViews must run before volumeControl, which reads the lateinit views it binds and assigns
     * audioManager, which onResume later reads.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_preferences)
        activity = this
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this)

        initViews()
        // Lets the hardware volume keys adjust the music stream, the same stream the volume seek
        // bar controls, while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC)
        volumeControl()
    }

    private fun volumeControl() {
        audioManager = this.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        volumeLevel = PreferenceStore.getIntOrDefault(applicationContext, "volume", audioManager.getStreamVolume(AudioManager.STREAM_MUSIC))
        seekVolume.progress = volumeLevel
        // The stored value is used directly as the STREAM_MUSIC index, with the current volume when
        // nothing is saved. Flags 0 change the volume without showing the system volume panel.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volumeLevel, 0)
        // The saved vibration length is used directly as the seek bar progress, so progress units
        // are milliseconds.
        seekVibration.progress=PreferenceStore.getInt(activity,"vibration")
        seekVolume.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            // Only records the value, so dragging does not change the stream volume until touch
            // tracking stops.
            override fun onProgressChanged(seekBar: SeekBar, i: Int, b: Boolean) {
                volumeLevel = i
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {}
            // On release, plays the saved sound from res/raw as a sample, then applies volumeLevel
            // to the music stream and saves it under volume.
            override fun onStopTrackingTouch(seekBar: SeekBar) {
                val s = PreferenceStore.getString(applicationContext, "sound_name")!!
                Log.e("TAG", "onStopTrackingTouch: s->>$s")
                when (s) {
                    "Bip Sound" -> {
                        MediaPlayer.create(applicationContext, R.raw.sound1).startAndRelease()
                    }
                    "Soft Sound" -> {
                        MediaPlayer.create(applicationContext, R.raw.sound2).startAndRelease()
                    }
                    "Tik-Tak Sound" -> {
                        MediaPlayer.create(applicationContext, R.raw.sound3).startAndRelease()
                    }
                    "Drop Sound" -> {
                        val create = MediaPlayer.create(applicationContext, R.raw.sound4)
                        create.startAndRelease()
                        Log.e("TAG", "onStopTrackingTouch: s->>" + create.start())
                    }
                    "Game Theme Sound" -> {
                        MediaPlayer.create(applicationContext, R.raw.sound5).startAndRelease()
                    }
                }
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volumeLevel, 0)
                PreferenceStore.putInt(activity, "volume", volumeLevel)
            }
        })

        seekVibration.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            // Runs on every progress step, so a drag vibrates and saves repeatedly; for example,
            // stopping at 300 vibrates for 300 ms and stores vibration = 300.
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, b: Boolean) {
                val vibrator = this@PreferencesActivity.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
                Log.e("prog", "onProgressChanged: progress-->$progress")
                duration = progress
                vibrator.vibrate(duration.toLong());
                PreferenceStore.putInt(activity, "vibration", duration);

            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {}
            override fun onStopTrackingTouch(seekBar: SeekBar) {}
        })
        // Indices here must follow the order of soundNames, since the spinner maps a position back
        // through getSoundNames(). A stored name matching no entry leaves soundPosition at 0, the
        // first sound.
        when (PreferenceStore.getString(applicationContext, "sound_name"))
        {
            "Bip Sound" -> {
                soundPosition = 0
            }
            "Soft Sound" -> {
                soundPosition = 1
            }
            "Tik-Tak Sound" -> {
                soundPosition = 2
            }
            "Drop Sound" -> {
                soundPosition = 3
            }
            "Game Theme Sound" -> {
                soundPosition = 4
            }
        }
        // The spinner listener is already attached at this point, and its first callback is the
        // one the handled flag treats as setup rather than a user choice.
        spinnerSound.setSelection(soundPosition)
    }

    /**
     * Binds views, wires click listeners, fills the spinner from soundNames and applies the saved
     * old_tv_lock state; it does not touch audioManager, which volumeControl creates afterwards.
     */
    private fun initViews() {

        bannerView = findViewById(R.id.banner_view)
        backImageView = findViewById(R.id.iv_back)
        previewTextView = findViewById(R.id.tv_preview)
        tvLockEnable = findViewById(R.id.iv_tv_lock_enable)
        tvLockDisable = findViewById(R.id.iv_tv_lock_disable)
        seekVolume = findViewById(R.id.seek_volume)
        spinnerSound = findViewById(R.id.spinner_sound)
        seekVibration=findViewById(R.id.seek_vibration)
        previewTextView.setOnClickListener(this)
        backImageView.setOnClickListener(this)
        tvLockEnable.setOnClickListener(this)
        tvLockDisable.setOnClickListener(this)

        // Adapter positions follow the order of soundNames, which onItemSelected relies on when it
        // looks a name up by index.
        val soundAdapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, soundNames)
        soundAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinnerSound.adapter = soundAdapter
        spinnerSound.setOnItemSelectedListener(object : AdapterView.OnItemSelectedListener {

            @SuppressLint("NewApi")
            override fun onItemSelected(
                adapterView: AdapterView<*>?,
                view: View?,
                i: Int,
                j: Long
            ) {
                // The name is written before the handled check, so even the setup callback
                // rewrites sound_name; if the stored name matched nothing, position 0 is selected
                // and Bip Sound gets stored.
                PreferenceStore.putString(activity, "sound_name", getSoundNames()[i])
                val s = PreferenceStore.getString(applicationContext, "sound_name")!!

                // Only selections after the first log the analytics event and play the asset
                // version of the chosen sound.
                if (handled) {
                    AnalyticsLogger.logEvent(
                        this@PreferencesActivity,
                        "SCREEN_ON_OFF_SCREEN_LOCK_SOUND_SPINNER_CLICK"
                    )
                    when (s) {
                        "Bip Sound" -> {
                            playAssetSound(applicationContext,"sound1.wav")


                        }
                        "Soft Sound" -> {
                            playAssetSound(applicationContext,"sound2.wav")

                        }
                        "Tik-Tak Sound" -> {
                            playAssetSound(applicationContext,"sound3.wav")
                        }
                        "Drop Sound" -> {
                            playAssetSound(applicationContext,"sound4.wav")
                        }
                        "Game Theme Sound" -> {
                            playAssetSound(applicationContext,"sound5.wav")
                        }
                    }

                } else {
                    handled = true
                }

            }

            override fun onNothingSelected(adapterView: AdapterView<*>?) {

            }
        })


        // true shows the disable icon and enables every control at full opacity; false or unset
        // greys them out at half opacity. onClick sets the same view states, so both places must
        // change together.
        val tvLockStatus = PreferenceStore.getBoolean(applicationContext, "old_tv_lock", false)
        if (tvLockStatus) {
            tvLockEnable.setVisibility(View.GONE)
            tvLockDisable.setVisibility(View.VISIBLE)
            previewTextView.setEnabled(true)
            seekVibration.setEnabled(true)
            seekVolume.setEnabled(true)
            spinnerSound.setEnabled(true)
            previewTextView.setAlpha(1f)
            tvLockEnable.setAlpha(1f)
            tvLockDisable.setAlpha(1f)
            spinnerSound.setAlpha(1f)
            seekVibration.setAlpha(1f)
            seekVolume.setAlpha(1f)
        } else {
            tvLockEnable.setVisibility(View.VISIBLE)
            tvLockDisable.setVisibility(View.GONE)
            previewTextView.setEnabled(false)
            seekVibration.setEnabled(false)
            seekVolume.setEnabled(false)
            spinnerSound.setEnabled(false)
            previewTextView.setAlpha(0.5f)
            tvLockEnable.setAlpha(0.5f)
            tvLockDisable.setAlpha(0.5f)
            spinnerSound.setAlpha(0.5f)
            seekVibration.setAlpha(0.5f)
            seekVolume.setAlpha(0.5f)
        }

    }

    /**
     * Plays a .wav from the app's assets. An asset sits inside the APK, so the descriptor's start
     * offset and length select its bytes, and the descriptor can be closed once setDataSource has
     * returned. Any failure, such as a missing file, is printed and leaves the screen silent.
     */
    private fun playAssetSound(context: Context,soundName:String){
        try {
            val mediaPlayer = MediaPlayer()
            val descriptor = context.assets.openFd(soundName)
            mediaPlayer.setDataSource(
                descriptor.fileDescriptor, descriptor.startOffset, descriptor.length
            )
            descriptor.close()
            // prepare() blocks until the player is ready, so the start that follows needs no
            // prepared listener.
            mediaPlayer.prepare()
            mediaPlayer.setVolume(1f, 1f)
            mediaPlayer.isLooping = false
            mediaPlayer.startAndRelease()

        }catch (e:Exception){
            e.printStackTrace()
        }
    }

    /**
     * Handles four views by id: preview, back, and the two lock icons, only one of which is
     * visible at a time.
     */
    override fun onClick(view: View) {
        when (view.id) {
            R.id.tv_preview -> {
                AnalyticsLogger.logEvent(this, "SCREEN_ON_OFF_PREVIEW_CLICK")
                playPreviewSound()
                // Admin status is checked on each click, so a grant or revoke made elsewhere is
                // picked up the next time preview is pressed.
                val devicePolicyManager =
                    this.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
                val componentName = ComponentName(this.activity, MyAdminReceiver::class.java)
                adminActive = devicePolicyManager.isAdminActive(componentName)
                if (!adminActive) {
                    // Without admin rights, the system add-device-admin screen is opened for
                    // MyAdminReceiver with the admin_explanation text; request code 111 identifies
                    // its result.
                    val intent = Intent("android.app.action.ADD_DEVICE_ADMIN")
                    intent.putExtra("android.app.extra.DEVICE_ADMIN", componentName)
                    intent.putExtra(
                        "android.app.extra.ADD_EXPLANATION",
                        this.resources.getString(R.string.admin_explanation)
                    )
                    AdHelper.beforeExternalLaunch()
                    this.startActivityForResult(intent, 111)
                }else {
                    // With admin rights, TvStatic is started with animation set to 0 in its
                    // extras.
                    val intent = Intent(this, TvStatic::class.java)
                    val bundle = Bundle()
                    bundle.putInt("animation", 0)
                    intent.putExtras(bundle)
                    AdHelper.beforeActivityLaunch(this, 1000)
                    startActivity(intent)
                }
            }
            R.id.iv_back -> {
                onBackPressed()
            }
            // Turns the feature on: stores old_tv_lock = true and applies the same enabled look
            // initViews uses for a saved true.
            R.id.iv_tv_lock_enable -> {
                AnalyticsLogger.logEvent(this, "SCREEN_ON_OFF_DELAY_DEVICE_LOCK_SWITCH_CLICK")
                tvLockEnable.setVisibility(View.GONE)
                tvLockDisable.setVisibility(View.VISIBLE)
                PreferenceStore.putBoolean(activity, "old_tv_lock", true)
                previewTextView.setEnabled(true)
                spinnerSound.setEnabled(true)
                seekVibration.setEnabled(true)
                seekVolume.setEnabled(true)
                previewTextView.setAlpha(1f)
                tvLockEnable.setAlpha(1f)
                tvLockDisable.setAlpha(1f)
                spinnerSound.setAlpha(1f)
                seekVibration.setAlpha(1f)
                seekVolume.setAlpha(1f)
            }
            // Turns it off: stores false, disables the controls and drops them to half opacity,
            // matching initViews for a saved false.
            R.id.iv_tv_lock_disable -> {
                AnalyticsLogger.logEvent(this, "SCREEN_ON_OFF_DELAY_DEVICE_LOCK_SWITCH_CLICK")
                tvLockEnable.setVisibility(View.VISIBLE)
                tvLockDisable.setVisibility(View.GONE)
                PreferenceStore.putBoolean(this, "old_tv_lock", false)
                previewTextView.setEnabled(false)
                spinnerSound.setEnabled(false)
                seekVibration.setEnabled(false)
                seekVolume.setEnabled(false)
                previewTextView.setAlpha(0.5f)
                tvLockEnable.setAlpha(0.5f)
                tvLockDisable.setAlpha(0.5f)
                spinnerSound.setAlpha(0.5f)
                seekVibration.setAlpha(0.5f)
                seekVolume.setAlpha(0.5f)
            }
        }
    }

    /**
     * Assigned in volumeControl during onCreate; onResume reads it, which works because onResume
     * runs after onCreate.
     */
    private lateinit var audioManager: AudioManager

    /**
     * Plays the saved sound from res/raw, then vibrates for the saved vibration length. A null
     * name becomes the text "null" through toString and matches no branch, so only the vibration
     * happens.
     */
    private fun playPreviewSound() {
        when (PreferenceStore.getString(applicationContext, "sound_name").toString()) {
            "Bip Sound" -> {
                MediaPlayer.create(applicationContext, R.raw.sound1)?.startAndRelease()
            }
            "Soft Sound" -> {
                MediaPlayer.create(applicationContext, R.raw.sound2)?.startAndRelease()
            }
            "Tik-Tak Sound" -> {
                MediaPlayer.create(applicationContext, R.raw.sound3)?.startAndRelease()
            }
            "Drop Sound" -> {
                MediaPlayer.create(applicationContext, R.raw.sound4)?.startAndRelease()
            }
            "Game Theme Sound" -> {
                MediaPlayer.create(applicationContext, R.raw.sound5)?.startAndRelease()
            }
        }

        val vibrator = this.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        vibrator.vibrate(PreferenceStore.getInt(applicationContext, "vibration").toLong())

    }

    /**
     * The order sets spinner positions, so reordering needs the index mapping in volumeControl
     * changed too; each name must also match the string cases in the four when blocks.
     */
    private var soundNames =
        arrayOf("Bip Sound", "Soft Sound", "Tik-Tak Sound", "Drop Sound", "Game Theme Sound")

    /**
     * Returns the soundNames array itself; onItemSelected indexes it by spinner position.
     */
    fun getSoundNames(): Array<String> {
        return soundNames

    }

    /**
     * Reloads the saved volume and reapplies it to the music stream, so a level changed elsewhere
     * while away is reset to the stored one; then refreshes the banner when the layout has one.
     */
    override fun onResume() {
        super.onResume()
        volumeLevel = PreferenceStore.getIntOrDefault(applicationContext, "volume", audioManager.getStreamVolume(AudioManager.STREAM_MUSIC))
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volumeLevel, 0)
        // bannerView comes from findViewById and is null when the layout lacks banner_view, in
        // which case no banner is shown.
        if (bannerView != null) {
            bannerView?.findViewById<ImageView>(R.id.banner_icon).let {
                BannerHelper.showBanner(
                    bannerView,
                    it,
                    bannerView?.findViewById<ImageView>(R.id.banner_image)
                )
            }
        }
    }

}
