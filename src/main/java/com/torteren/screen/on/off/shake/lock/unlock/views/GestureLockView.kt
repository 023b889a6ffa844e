/*
 * onGesturePerformed is the only entry point. It reads KEY_GESTURE_LEVEL and loads the library
 * file on every drawing, then branches on the mode and on whether a first drawing is held. Verify
 * mode reports success or clears the drawing. Every other mode runs the two-step create and saves
 * the first drawing under packageName once a second drawing matches it. Callers set the listener
 * and mode before drawing; setMode and reset both drop any held first drawing.
 */
package com.torteren.screen.on.off.shake.lock.unlock.views

import android.content.Context
import android.gesture.Gesture
import android.gesture.GestureLibraries
import android.gesture.GestureOverlayView
import android.gesture.GestureStore
import android.util.AttributeSet
import prefs.PrefsHelper
import java.io.File

/**
 * The surface the unlock gesture is drawn on. Creating takes a first drawing and a second that
 * matches it, saved in the gesture library files/gesture.lock under the package name; verifying
 * takes a drawing that the saved library recognises with a score of at least KEY_GESTURE_LEVEL.
 */
class GestureLockView(context: Context, attrs: AttributeSet?) : GestureOverlayView(context, attrs),
    GestureOverlayView.OnGesturePerformedListener {

    /**
     * MODE_CONFIRM and MODE_APP are never tested here: any mode except MODE_VERIFY takes the
     * create path.
     */
    enum class LockMode { MODE_CREATE, MODE_CONFIRM, MODE_VERIFY, MODE_APP }

    interface GestureListener {
        fun onGestureDrawn(gesture: Gesture?)
        fun onModeChanged(newMode: LockMode?)
        fun onGestureCleared()
        fun onUnlockSuccess(gesture: Gesture?)
    }

    private var listener: GestureListener? = null
    private var mode = LockMode.MODE_CREATE
    private var packageName: String = context.packageName
    private var firstGesture: Gesture? = null

    init {
        addOnGesturePerformedListener(this)
    }

    fun setListener(listener: GestureListener) {
        this.listener = listener
    }

    fun setMode(mode: LockMode, packageName: String?) {
        this.mode = mode
        // A null package saves the gesture under the app's own package name.
        this.packageName = packageName ?: context.packageName
        firstGesture = null
    }

    /** Clears the drawing and any first drawing; an empty source starts a new gesture. */
    fun reset(source: String?) {
        clear(false)
        firstGesture = null
        // Example: reset("") returns to MODE_CREATE under the app's own package, while reset(null)
        // keeps the current mode and package.
        if (source == "") setMode(LockMode.MODE_CREATE, null)
    }

    override fun onGesturePerformed(overlay: GestureOverlayView, gesture: Gesture) {
        val level = PrefsHelper.instance.getInt("KEY_GESTURE_LEVEL", 2)
        val library = GestureLibraries.fromFile(File(context.filesDir, "gesture.lock"))
        // Copied into a local so it can be smart-cast to non-null below.
        val first = firstGesture
        if (mode == LockMode.MODE_VERIFY) {
            if (library.load() && library.recognize(gesture).any { it.score >= level }) {
                listener?.onUnlockSuccess(gesture)
                listener?.onModeChanged(LockMode.MODE_VERIFY)
            } else cleared()
        } else if (first == null) {
            firstGesture = gesture
            listener?.onGestureDrawn(gesture)
        } else {
            // Cleared before comparing, so after a mismatch the next drawing starts over as a new
            // first drawing.
            firstGesture = null
            // This is android.gesture.GestureStore holding only the first drawing, so the second
            // drawing is scored against that drawing alone.
            val drawn = GestureStore().apply { addGesture("first", first) }
            if (drawn.recognize(gesture).any { it.score >= level }) {
                library.load()
                // Removing the old entry first leaves exactly one gesture per package.
                library.removeEntry(packageName)
                library.addGesture(packageName, first)
                library.save()
                listener?.onModeChanged(LockMode.MODE_CONFIRM)
            } else cleared()
        }
    }

    private fun cleared() {
        clear(false)
        listener?.onGestureCleared()
    }
}
