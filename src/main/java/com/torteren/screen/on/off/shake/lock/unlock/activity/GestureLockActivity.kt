/*
 * Draws, confirms or verifies a gesture on a GestureLockView and stores a preview image of it for
 * a package. onCreate picks the view's mode: verify mode if the saved gesture library file loads
 * and the caller is not "SetGesture", otherwise app mode or create mode. The view reports back
 * through GestureCallback. Each drawn gesture becomes a yellow preview bitmap held in
 * previewBitmap, and a mode change usually finishes the activity with RESULT_OK, saving the
 * preview first when the new mode is confirm. The draw-over-apps permission is rechecked on every
 * onResume and after returning from the settings screen.
 */
package com.torteren.screen.on.off.shake.lock.unlock.activity

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.gesture.Gesture
import android.gesture.GestureLibraries
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Vibrator
import android.provider.Settings
import android.util.Base64
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.google.firebase.analytics.FirebaseAnalytics
import com.torteren.screen.on.off.shake.lock.unlock.R
import com.torteren.screen.on.off.shake.lock.unlock.service.LockStateService
import com.torteren.screen.on.off.shake.lock.unlock.views.GestureLockView

import java.io.ByteArrayOutputStream
import java.io.File

import ads.AdHelper
import storage.GestureStore
import prefs.PrefsHelper

class GestureLockActivity : AppCompatActivity() {
    /**
     * Holds the "MODE" extra; only "APP", in any case, selects app mode, and null or any other
     * value falls through to create mode.
     */
    private var mode: String? = ""
    /**
     * Holds the "PackageName" extra, or this app's own package name when that extra is missing; it
     * is the key under which the confirmed preview is stored.
     */
    private var targetPackage: String? = ""
    /**
     * Pixel edge of the square preview bitmap, set in onCreate; for example, density 2.0 gives 100
     * px.
     */
    private var previewSize: Int = 0
    private var activity: Activity? = null
    /**
     * The latest drawn gesture's preview, read when confirm mode arrives; it stays null until a
     * gesture is drawn.
     */
    private var previewBitmap: Bitmap? = null
    private var previewImage: ImageView? = null
    private var lockView: GestureLockView? = null
    private val gestureListener: GestureLockView.GestureListener = GestureCallback()
    private var adContainer: View? = null
    /**
     * Holds the "fromWhere" extra; "SetGesture" forces the create or app path even when a saved
     * gesture file exists.
     */
    private var source: String? = ""
    private lateinit var analytics : FirebaseAnalytics
    /**
     * Set from the "verify_n_create" extra on the verify path only; when true, entering verify
     * mode resets the view instead of finishing.
     */
    private var verifyMode = false
    /**
     * Kept so that checkOverlayPermission can tell whether its dialog is already on screen.
     */
    private var overlayDialog: AlertDialog? = null

    /**
     * Must run after setContentView, since it looks up views in the inflated layout; onResume
     * reads the cached ad container.
     */
    private fun init() {
        findViewById<ImageView>(R.id.icoBack).setOnClickListener { view: View ->
            onBackClicked(
                view
            )
        }
        adContainer = findViewById<View>(R.id.ad_container)
    }

    /**
     * Opens the system overlay-permission screen for this package under request code 1235;
     * onActivityResult catches the return and rechecks.
     */
    private fun requestOverlayPermission(dialog: DialogInterface, id: Int) {
        AdHelper.beforeExternalLaunch()
        startActivityForResult(
            Intent(
                "android.settings.action.MANAGE_OVERLAY_PERMISSION",
                Uri.parse("package:" + getPackageName())
            ),
            1235
        )
    }

    /**
     * Declining ends the activity, since the screen does not go on without the overlay permission.
     */
    private fun denyOverlayPermission(dialog: DialogInterface, id: Int) {
        dialog.cancel()
        Toast.makeText(activity, getString(R.string.overlay_denially), Toast.LENGTH_SHORT)
            .show()
        finish()
    }

    private fun onBackClicked(v: View) {
        this.onBackPressed()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // 1235 matches the code used in requestOverlayPermission; the permission is read again
        // because the user may have left it off.
        if (requestCode == 1235) {
            checkOverlayPermission()
        }
    }

    /**
     * Hides and empties the preview and puts back the draw prompt, so the user can draw again.
     */
    fun onClear(v: View) {
        findViewById<View>(R.id.previewLayout).visibility = View.INVISIBLE
        previewImage!!.setImageBitmap(null)
        // Without a fromWhere extra, source is null and the view keeps its mode.
        lockView!!.reset(source)
        findViewById<TextView>(R.id.statusText).setText(R.string.draw_gesture)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val instance = PrefsHelper.instance
        instance.setup(getApplicationContext())
        setContentView(R.layout.activity_gesture_lock)
        activity = this@GestureLockActivity
        analytics = FirebaseAnalytics.getInstance(this)
        init()
        // Overwrites any stored level with 2 on every creation.
        instance.putInt(
            "KEY_GESTURE_LEVEL",
            2
        )
        Log.e("isInterstitialAdLoaded", "onCreate: isInterstitialAdLoaded ELSE")
        lockView = findViewById<GestureLockView>(R.id.gestureLock)
        previewImage = findViewById<ImageView>(R.id.imgPreview)
        // Preview bitmap edge: 50dp in pixels
        previewSize = (getResources().displayMetrics.density * 50f).toInt()
        lockView!!.setListener(gestureListener)
        val intent = getIntent()
        if (intent != null) {
            targetPackage = intent.getStringExtra("PackageName")
            mode = intent.getStringExtra("MODE")
            source = intent.getStringExtra("fromWhere")

            // The fallback keeps the key non-empty, so confirm mode can still save the preview.
            if (targetPackage == null) {
                targetPackage = getPackageName()
            }
        }
        // Check if a saved gesture file exists and the source is not "SetGesture"
        if (GestureLibraries.fromFile(File(getFilesDir(), "gesture.lock")).load() && !source.equals("SetGesture", ignoreCase = true)) {
            Log.e("TAG", "onCreate: change gesture ")
            Log.e("GestureLibraries", "onCreate: GestureLibraries  For Change Gesture")

            // Read only here; it defaults to false when the extra is absent or not a boolean.
            if(getIntent().hasExtra("verify_n_create")){
                verifyMode = getIntent().getBooleanExtra("verify_n_create",false)
            }

            findViewById<TextView>(R.id.statusText).setText(R.string.verify_gesture)
            // Verify mode takes no package, and LockStateService is started each time this branch
            // runs.
            lockView!!.setMode(GestureLockView.LockMode.MODE_VERIFY,null)
            val serviceIntent = Intent(this, LockStateService::class.java)
            startService(serviceIntent)
        } else {
            // Check if the mode is APP
            if (mode!=null&&mode.equals("APP", ignoreCase = true)) {
                Log.e("CheckIntentData", "onCreate: $mode$targetPackage")
                Log.e("TAG", "onCreate: new gesture if ")
                lockView!!.setMode(GestureLockView.LockMode.MODE_APP, targetPackage)
            } else {
                Log.e("TAG", "onCreate: new gesture else ")
                Log.e("CheckIntentData", "onCreate: currentMode Not App")
                lockView!!.setMode(GestureLockView.LockMode.MODE_CREATE,null) // new gesture
            }

            findViewById<TextView>(R.id.statusText).setText(R.string.draw_gesture)

        }
    }

    override fun onResume() {
        super.onResume()
        adContainer?.let { container ->
            val mediumNativeShimmer =
                container.findViewById<ImageView>(R.id.NativeAdShimmerMedium)
            AdHelper.showNativeAd(
                container,
                mediumNativeShimmer,
                container.findViewById<ImageView>(R.id.nativeIcon)
            )
        }
        checkOverlayPermission()
    }
    /**
     * Turns off the opening animation on every start, using overrideActivityTransition on API 34
     * and later and overridePendingTransition with zero animations before that.
     */
    override fun onStart() {
        super.onStart()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            overrideActivityTransition(OVERRIDE_TRANSITION_OPEN, 0, 0)
        } else {
            super.overridePendingTransition(0, 0)
        }
    }
    fun checkOverlayPermission() {
        // Back from the overlay settings, the result and then onResume both get here: one dialog.
        if (!Settings.canDrawOverlays(activity) && overlayDialog?.isShowing != true) {
            val builder2 = AlertDialog.Builder(activity)
            builder2.setTitle(getString(R.string.screenOn))
            builder2.setIcon(R.drawable.dialog_icon)
            builder2.setMessage(getString(R.string.overlay_msg))
            builder2.setPositiveButton(
                getString(R.string.enable),
                DialogInterface.OnClickListener { dialog: DialogInterface, which: Int ->
                    this@GestureLockActivity.requestOverlayPermission(
                        dialog,
                        which
                    )
                })
            builder2.setNegativeButton(
                getString(R.string.cancel),
                { dialog: DialogInterface, which: Int ->
                    this@GestureLockActivity.denyOverlayPermission(
                        dialog,
                        which
                    )
                })
            // Back presses and outside touches cannot dismiss it, so the user must pick Enable or
            // Cancel.
            builder2.setCancelable(false)
            builder2.create()
            overlayDialog = builder2.show()
        }
    }

    /**
     * Registered on the lock view in onCreate; every gesture event from the view reaches the
     * activity through it.
     */
    inner class GestureCallback : GestureLockView.GestureListener {
        override fun onGestureDrawn(gesture: Gesture?) {
            findViewById<TextView>(R.id.statusText).setText(R.string.confirm_gesture)
            // The stroke width is a tenth of the edge and drawn in yellow; for example, a 100 px
            // edge gives a 10 px stroke.
            val previewBitmap = gesture!!.toBitmap(
                previewSize, previewSize,
                (previewSize / 10), Color.YELLOW
            )
            this@GestureLockActivity.previewBitmap = previewBitmap
            findViewById<View>(R.id.previewLayout).visibility = View.VISIBLE
            previewImage!!.setImageBitmap(previewBitmap)
        }

        override fun onModeChanged(newMode: GestureLockView.LockMode?) {
            // With verifyMode set, a successful verify keeps the activity open and resets the
            // view, so the user can draw a new gesture.
            if (verifyMode&&newMode==GestureLockView.LockMode.MODE_VERIFY){
                Log.e("onUnLockSuccess", "onUnLockSuccess1111: Confirm Mode")
                findViewById<TextView>(R.id.statusText).setText(R.string.draw_gesture)
                lockView!!.reset("")

            }else {
                // The preview is saved only when a package key and a preview both exist, but
                // ENABLE_GESTURE is set to true in either case.
                if (newMode == GestureLockView.LockMode.MODE_CONFIRM) {
                    Log.e("onUnLockSuccess", "onUnLockSuccess: Confirm Mode")
                    val packageName = targetPackage
                    val bitmap: Bitmap? = previewBitmap

                    if (!packageName.isNullOrEmpty() && bitmap != null) {
                        Log.e("onUnLockSuccess", "onUnLockSuccess111: Confirm Mode")
                        GestureStore.putString(
                            applicationContext,
                            packageName,
                            bitmapToBase64(bitmap)
                        )
                        Toast.makeText(activity, "Gesture Set Successfully", Toast.LENGTH_SHORT)
                            .show()
                    }
                    PrefsHelper.instance.putBoolean("ENABLE_GESTURE", true)
                }
                Log.e("onUnLockSuccess", "onUnLockSuccess11111: Confirm Mode")
                // Every mode change except the verifyMode case above ends here, whether or not the
                // new mode was confirm.
                setResult(RESULT_OK)
                finish()
            }
        }

        override fun onGestureCleared() {}

        /**
         * Only vibrates for 100 ms; closing the activity is left to onModeChanged.
         */
        override fun onUnlockSuccess(gesture: Gesture?) {
            Log.e("onUnLockSuccess", "onUnLockSuccess: ======> Vibrate count-->")
            vibrate(100)

        }
    }

    fun vibrate(duration: Long) {
        // Vibration is on unless the user turned it off, and devices without a vibrator skip it.
        if (PrefsHelper.instance.getBoolean("KEY_ENABLE_VIBRATION", true)) {
            val vibrator =
                getSystemService(VIBRATOR_SERVICE) as Vibrator
            if (vibrator.hasVibrator()) {
                vibrator.vibrate(duration)
            }
        }
    }
    companion object {
        /**
         * PNG is lossless, so the quality value 100 has no effect. Base64.DEFAULT output contains
         * line breaks, and the stored string keeps them.
         */
        fun bitmapToBase64(bitmap: Bitmap): String {
            val byteArrayOutputStream = ByteArrayOutputStream()
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream)
            return Base64.encodeToString(byteArrayOutputStream.toByteArray(), Base64.DEFAULT)
        }
    }
}
