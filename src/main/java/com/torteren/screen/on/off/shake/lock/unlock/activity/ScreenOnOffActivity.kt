/*
 * Shows four screen on/off modes as image switches: shake, auto wave, raise and floating popup.
 * Each switch is a pair of images, one shown while the mode is idle and one while it runs. Tapping
 * an idle image starts that mode's service along with PhoneStickyService. If overlay permission is
 * missing, the tap instead opens the system overlay settings, and the flow resumes in
 * onActivityResult, keyed by request code. Before a mode starts, the other three modes' off images
 * are clicked programmatically, which stops any of their running services. The chosen mode is
 * saved under the "which_service_on" preference, and turning a mode off saves a single space
 * there.
 */
package com.torteren.screen.on.off.shake.lock.unlock.activity

import android.app.Activity
import android.app.ActivityManager
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorManager
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.provider.Settings
import android.view.View
import android.widget.ImageView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import ads.AdHelper
import com.google.firebase.analytics.FirebaseAnalytics
import com.torteren.screen.on.off.shake.lock.unlock.R
import com.torteren.screen.on.off.shake.lock.unlock.service.AutoOnOffService
import com.torteren.screen.on.off.shake.lock.unlock.service.FloatingPopupService
import com.torteren.screen.on.off.shake.lock.unlock.service.PhoneStickyService
import com.torteren.screen.on.off.shake.lock.unlock.service.RaiseToOnOffService
import com.torteren.screen.on.off.shake.lock.unlock.service.ShakeOnOffService
import util.AnalyticsLogger
import util.PreferenceStore

/**
 * Implements View.OnClickListener itself so that the back button and all eight switch images share
 * one onClick dispatcher keyed by view id.
 */
class ScreenOnOffActivity : AppCompatActivity(), View.OnClickListener {

    /**
     * Root of the inflated layout. It is kept nullable and read in onResume to find the ad image
     * views inside it.
     */
    private var contentView: View? = null

    /**
     * Set to this in onCreate. It serves as the Context for toasts, preference writes and the
     * permission-guide intents, so it must be assigned before any click or result callback runs.
     */
    private lateinit var activity: Activity

    /**
     * Each mode has two images. The ...OnView is visible while the mode is idle and starts it when
     * tapped. The ...OffView is visible while the mode runs and stops it when tapped.
     */
    private lateinit var shakeOnView: ImageView
    private lateinit var shakeOffView: ImageView
    private lateinit var autoOnView: ImageView
    private lateinit var autoOffView: ImageView
    private lateinit var raiseOnView: ImageView
    private lateinit var raiseOffView: ImageView
    private lateinit var floatingOnView: ImageView
    private lateinit var floatingOffView: ImageView
    private lateinit var backButton: ImageView
    private var firebaseAnalytics: FirebaseAnalytics? = null

    // region Switch UI Helpers
    private fun updateSwitchState(gone: ImageView, visible: ImageView) {
        // Resets every pair to the idle look (on image shown, off image hidden), then hides `gone`
        // and shows `visible`. Callers pass (onView, offView), so only one mode looks active. For
        // example, updateSwitchState(raiseOnView, raiseOffView) leaves shake, auto and floating
        // idle and shows raiseOffView.
        shakeOnView.visibility = View.VISIBLE;
        shakeOffView.visibility = View.GONE

        autoOnView.visibility = View.VISIBLE;
        autoOffView.visibility = View.GONE

        raiseOnView.visibility = View.VISIBLE;
        raiseOffView.visibility = View.GONE

        floatingOnView.visibility = View.VISIBLE;
        floatingOffView.visibility = View.GONE

        gone.visibility = View.GONE
        visible.visibility = View.VISIBLE
    }

    // region Initialization
    private fun initViews() {
        // These lookups only work after setContentView in onCreate. Reading any lateinit view
        // field before this runs throws.
        contentView = findViewById(R.id.content_view)
        shakeOnView = findViewById(R.id.shake_on_view)
        backButton = findViewById(R.id.back_button)
        shakeOffView = findViewById(R.id.shake_off_view)
        autoOnView = findViewById(R.id.auto_on_view)
        autoOffView = findViewById(R.id.auto_off_view)
        raiseOnView = findViewById(R.id.raise_on_view)
        raiseOffView = findViewById(R.id.raise_off_view)
        floatingOffView = findViewById(R.id.floating_off_view)
        floatingOnView = findViewById(R.id.floating_on_view)

        backButton.setOnClickListener(this)
        shakeOnView.setOnClickListener(this)
        shakeOffView.setOnClickListener(this)
        autoOnView.setOnClickListener(this)
        autoOffView.setOnClickListener(this)
        raiseOnView.setOnClickListener(this)
        raiseOffView.setOnClickListener(this)
        floatingOnView.setOnClickListener(this)
        floatingOffView.setOnClickListener(this)

        // Update switch UI based on running service
        when {
            // Only the first running service in the order shake, auto, raise, floating is
            // reflected. If none is running, no visibility is changed here and the layout's
            // initial visibilities stand.
            isShakeServiceRunning() -> updateSwitchState(shakeOnView, shakeOffView)
            isAutoServiceRunning() -> updateSwitchState(autoOnView, autoOffView)
            isRaiseServiceRunning() -> updateSwitchState(raiseOnView, raiseOffView)
            isFloatingServiceRunning() -> updateSwitchState(floatingOnView, floatingOffView)
        }
    }

    // endregion

    // region Service Checkers
    private fun isAutoServiceRunning(): Boolean {
        // Scans the running services for an exact class-name match, and Int.MAX_VALUE lifts the
        // cap on how many entries are returned. The other three checkers do the same for their own
        // service classes. On recent Android versions this call reports only the calling app's own
        // services.
        val manager = getSystemService(ACTIVITY_SERVICE) as ActivityManager
        for (service in manager.getRunningServices(Int.MAX_VALUE)) {
            if (AutoOnOffService::class.java.name == service.service.className) return true
        }
        return false
    }

    private fun isFloatingServiceRunning(): Boolean {
        val manager = getSystemService(ACTIVITY_SERVICE) as ActivityManager
        for (service in manager.getRunningServices(Int.MAX_VALUE)) {
            if (FloatingPopupService::class.java.name == service.service.className) return true
        }
        return false
    }

    private fun isRaiseServiceRunning(): Boolean {
        val manager = getSystemService(ACTIVITY_SERVICE) as ActivityManager
        for (service in manager.getRunningServices(Int.MAX_VALUE)) {
            if (RaiseToOnOffService::class.java.name == service.service.className) return true
        }
        return false
    }

    private fun isShakeServiceRunning(): Boolean {
        val manager = getSystemService(ACTIVITY_SERVICE) as ActivityManager
        for (service in manager.getRunningServices(Int.MAX_VALUE)) {
            if (ShakeOnOffService::class.java.name == service.service.className) return true
        }
        return false
    }

    private fun launchPermissionGuideShake(activity: ScreenOnOffActivity) {
        // Starts PermissionGuideActivity using the passed activity's `activity` field as the
        // Context. The four launchPermissionGuide methods have identical bodies and differ only in
        // which click branch schedules them.
        val intent = Intent(activity.activity, PermissionGuideActivity::class.java)
        activity.startActivity(intent)
    }

    private fun launchPermissionGuideAuto(activity: ScreenOnOffActivity) {
        val intent = Intent(activity.activity, PermissionGuideActivity::class.java)
        activity.startActivity(intent)
    }

    private fun launchPermissionGuideRaise(activity: ScreenOnOffActivity) {
        val intent = Intent(activity.activity, PermissionGuideActivity::class.java)
        activity.startActivity(intent)
    }

    private fun launchPermissionGuideFloating(activity: ScreenOnOffActivity) {
        val intent = Intent(activity.activity, PermissionGuideActivity::class.java)
        activity.startActivity(intent)
    }

    private fun setFloatingState() {
        // performClick runs onClick synchronously for each other mode's off image. Each such click
        // resets that pair's visuals and, if its service was running, stops it along with
        // PhoneStickyService. Only after that is the floating pair switched to its active look.
        shakeOffView.performClick();autoOffView.performClick();raiseOffView.performClick()
        floatingOnView.visibility = View.GONE;floatingOffView.visibility = View.VISIBLE
    }

    private fun setAutoState() {
        // Follows the same sequence as setFloatingState, keeping auto as the active mode. Callers
        // must start their services only after this returns. Otherwise the off-clicks here would
        // stop the PhoneStickyService they had just started.
        shakeOffView.performClick()
        raiseOffView.performClick()
        floatingOffView.performClick()
        autoOnView.visibility = View.GONE
        autoOffView.visibility = View.VISIBLE
    }

    private fun setRaiseState() {
        shakeOffView.performClick();autoOffView.performClick();floatingOffView.performClick()
        raiseOffView.visibility = View.VISIBLE;raiseOnView.visibility = View.GONE
    }

    private fun setShakeState() {
        autoOffView.performClick();raiseOffView.performClick();floatingOffView.performClick()
        shakeOnView.visibility = View.GONE;shakeOffView.visibility = View.VISIBLE
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Shown for any request that returns RESULT_OK, independently of the request-code branches
        // below.
        if (resultCode == RESULT_OK) {
            Toast.makeText(applicationContext, resources.getString(R.string.result_ok_message), Toast.LENGTH_LONG)
                .show()
        }
        // These request codes match the startActivityForResult calls in onClick: 1234 is floating,
        // 12345 raise, 123456 auto and 1234567 shake. Permission is checked again because coming
        // back from the settings screen does not mean it was granted. If it is still missing, no
        // mode is enabled.
        if (requestCode == 1234 && Settings.canDrawOverlays(this)) {
            setFloatingState()
            Toast.makeText(activity, "Floating popup screen enable", Toast.LENGTH_LONG).show()
            // Written after setFloatingState, so any single space stored by the off-clicks it
            // triggered is replaced with the new mode.
            PreferenceStore.putString(activity, "which_service_on", "floating")
            startService(Intent(this, PhoneStickyService::class.java))
            startService(Intent(this, FloatingPopupService::class.java))
        }
        if (requestCode == 12345 && Settings.canDrawOverlays(this)) {
            setRaiseState()
            Toast.makeText(activity, "Raise screen enable", Toast.LENGTH_LONG).show()
            PreferenceStore.putString(activity, "which_service_on", "raise")
            startService(Intent(this, PhoneStickyService::class.java))
            startService(Intent(this, RaiseToOnOffService::class.java))
        }
        if (requestCode == 123456 && Settings.canDrawOverlays(this)) {
            // The proximity-sensor check already ran in onClick before this request could be made,
            // so it is not repeated here.
            setAutoState()
            Toast.makeText(activity, "Auto screen enable", Toast.LENGTH_LONG).show()
            PreferenceStore.putString(activity, "which_service_on", "auto")
            startService(Intent(this, AutoOnOffService::class.java))
            startService(Intent(this, PhoneStickyService::class.java))
        }
        if (requestCode == 1234567 && Settings.canDrawOverlays(this)) {
            setShakeState()
            Toast.makeText(activity, "Shake screen enable", Toast.LENGTH_LONG).show()
            PreferenceStore.putString(activity, "which_service_on", "shake")
            startService(Intent(this, ShakeOnOffService::class.java))
            startService(Intent(this, PhoneStickyService::class.java))
        }
    }


    /**
     * Dispatches every registered click by view id. The off branches are also reached through
     * performClick from the set...State methods.
     */
    override fun onClick(view: View) {
        when (view.id) {
            // Goes through the dispatcher so that the callback registered in onCreate runs, rather
            // than a plain finish.
            R.id.back_button -> onBackPressedDispatcher.onBackPressed()

            R.id.shake_on_view -> {
                // Logged on every tap, before it is known whether the mode actually gets enabled.
                AnalyticsLogger.logEvent(this, "SCREEN_ON_OFF_SHAKE_SCREEN_ON/OFF_SWITCH_CLICK")
                if (Settings.canDrawOverlays(this)) {
                    // setShakeState must come before the preference write and the service starts;
                    // setAutoState explains the reason.
                    setShakeState()
                    Toast.makeText(activity, "Shake screen enable", Toast.LENGTH_LONG).show()
                    PreferenceStore.putString(activity, "which_service_on", "shake")
                    startService(Intent(this, ShakeOnOffService::class.java))
                    startService(Intent(this, PhoneStickyService::class.java))
                } else {
                    // Targets the system overlay-permission screen for this package. Its result
                    // returns to onActivityResult with code 1234567.
                    val permissionIntent2 = Intent(
                        Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:$packageName")
                    )
                    AdHelper.loadAd()
                    startActivityForResult(permissionIntent2, 1234567)
                    // Handler() binds to the looper of the current thread, which here is the main
                    // thread. After 300 ms it launches PermissionGuideActivity, once the settings
                    // screen has already been requested.
                    Handler().postDelayed(
                        { launchPermissionGuideShake(this@ScreenOnOffActivity) }, 300
                    )
                }
            }

            R.id.shake_off_view -> {
                // Visuals are reset unconditionally. A programmatic click on an idle mode
                // therefore only restores its idle look and returns early, with no toast,
                // preference write or service stop.
                shakeOffView.visibility = View.GONE;shakeOnView.visibility = View.VISIBLE
                if (!isShakeServiceRunning()) return
                Toast.makeText(activity, "Shake screen disable", Toast.LENGTH_LONG).show()
                // A single space means no mode is on. It is also what set...State leaves behind
                // before its caller writes the new mode.
                PreferenceStore.putString(activity, "which_service_on", " ")
                stopService(Intent(this, ShakeOnOffService::class.java))
                // PhoneStickyService is started with every mode, so turning off any running mode
                // stops it as well.
                stopService(Intent(this, PhoneStickyService::class.java))
            }

            R.id.auto_on_view -> {
                AnalyticsLogger.logEvent(this, "SCREEN_ON_OFF_AUTO_WAVE_SCREEN_ON/OFF_SWITCH_CLICK")
                val sensorManager = getSystemService(SENSOR_SERVICE) as SensorManager
                // Auto mode needs a proximity sensor. Without one, only a toast is shown, with no
                // permission request or service start.
                if (sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY) == null) {
                    Toast.makeText(
                        activity,
                        "This device does not support auto wave screen on off.",
                        Toast.LENGTH_LONG
                    ).show()
                } else {
                    if (Settings.canDrawOverlays(this)) {
                        setAutoState()
                        PreferenceStore.putString(activity, "which_service_on", "auto")
                        startService(Intent(this, AutoOnOffService::class.java))
                        startService(Intent(this, PhoneStickyService::class.java))
                        Toast.makeText(activity, "Auto screen enable", Toast.LENGTH_LONG)
                            .show()
                    } else {
                        val permissionIntent1 = Intent(
                            Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                            Uri.parse("package:$packageName")
                        )
                        AdHelper.loadAd()
                        // Code 123456 lets onActivityResult tell an auto request apart from the
                        // other three modes.
                        startActivityForResult(permissionIntent1, 123456)
                        Handler().postDelayed(
                            { launchPermissionGuideAuto(this@ScreenOnOffActivity) }, 300
                        )
                    }
                }
            }

            R.id.auto_off_view -> {
                autoOnView.visibility = View.VISIBLE;autoOffView.visibility = View.GONE
                if (!isAutoServiceRunning()) return
                Toast.makeText(activity, "Auto screen disable", Toast.LENGTH_LONG).show()
                PreferenceStore.putString(activity, "which_service_on", " ")
                stopService(Intent(this, AutoOnOffService::class.java))
                stopService(Intent(this, PhoneStickyService::class.java))
            }

            R.id.raise_on_view -> {
                AnalyticsLogger.logEvent(this, "SCREEN_ON_OFF_RAISE_TO_SCREEN_ON/OFF_SWITCH_CLICK")
                if (Settings.canDrawOverlays(this)) {
                    setRaiseState()
                    Toast.makeText(activity, "Raise screen enable", Toast.LENGTH_LONG).show()
                    PreferenceStore.putString(activity, "which_service_on", "raise")
                    startService(Intent(this, PhoneStickyService::class.java))
                    startService(Intent(this, RaiseToOnOffService::class.java))
                } else {
                    val permissionIntent2 = Intent(
                        Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:$packageName")
                    )
                    AdHelper.loadAd()
                    startActivityForResult(permissionIntent2, 12345)
                    Handler().postDelayed(
                        { launchPermissionGuideRaise(this@ScreenOnOffActivity) }, 300
                    )
                }
            }

            R.id.raise_off_view -> {
                raiseOffView.visibility = View.GONE;raiseOnView.visibility = View.VISIBLE
                if (!isRaiseServiceRunning()) return
                Toast.makeText(activity, "Raise screen disable", Toast.LENGTH_LONG).show()
                PreferenceStore.putString(activity, "which_service_on", " ")
                stopService(Intent(this, RaiseToOnOffService::class.java))
                stopService(Intent(this, PhoneStickyService::class.java))
            }

            R.id.floating_off_view -> {
                floatingOnView.visibility = View.VISIBLE;floatingOffView.visibility = View.GONE
                if (!isFloatingServiceRunning()) return
                PreferenceStore.putString(activity, "which_service_on", " ")
                Toast.makeText(activity, "Floating popup screen disable", Toast.LENGTH_LONG).show()
                stopService(Intent(this, FloatingPopupService::class.java))
                stopService(Intent(this, PhoneStickyService::class.java))
            }

            R.id.floating_on_view -> {
                AnalyticsLogger.logEvent(this, "SCREEN_ON_OFF_SMART_FLOATING_POPUP_SWITCH_CLICK")
                if (Settings.canDrawOverlays(this)) {
                    setFloatingState()
                    PreferenceStore.putString(activity, "which_service_on", "floating")
                    startService(Intent(this, PhoneStickyService::class.java))
                    startService(Intent(this, FloatingPopupService::class.java))
                    Toast.makeText(activity, "Floating popup screen enable", Toast.LENGTH_LONG)
                        .show()
                } else {
                    val permissionIntent2 = Intent(
                        Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:$packageName")
                    )
                    AdHelper.loadAd()
                    // Code 1234 lets onActivityResult tell a floating request apart from the other
                    // three modes.
                    startActivityForResult(permissionIntent2, 1234)
                    Handler().postDelayed(
                        { launchPermissionGuideFloating(this@ScreenOnOffActivity) }, 300
                    )
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be inflated before initViews looks up views.
        setContentView(R.layout.activity_screen_on_off)
        // Assigned before initViews so that the `activity` field is ready for any click, delayed
        // guide launch or activity result.
        activity = this
        firebaseAnalytics = FirebaseAnalytics.getInstance(this)

        initViews()

        // This enabled callback handles both the system back action and back_button. It passes
        // this activity and 700 to AdHelper.showAd, opens MainActivity and finishes this screen.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                AdHelper.showAd(this@ScreenOnOffActivity, 700)
                val intent = Intent(this@ScreenOnOffActivity, MainActivity::class.java)
                startActivity(intent)
                finish()
            }
        })
    }
    override fun onResume() {
        // Requests garbage collection twice before resuming, and both calls are only hints to the
        // runtime.
        System.gc()
        Runtime.getRuntime().gc()
        super.onResume()
        // The ad binding runs on every resume, looking up both image views inside contentView each
        // time. It is skipped when contentView is null.
        contentView?.let {
            val headerList = it.findViewById<ImageView>(R.id.header_admob_native_library_list)
            val backgroundList = it.findViewById<ImageView>(R.id.background_admob_native_library_list)
            AdHelper.bindAds(it, headerList, backgroundList)
        }
    }
}
