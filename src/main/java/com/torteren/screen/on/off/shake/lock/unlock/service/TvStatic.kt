/*
 * Shows a white view on a black frame and chains two animations: the height shrinks to 1 % over
 * 250 ms, then the width shrinks to 0 over 150 ms. Only the second end action locks the device and
 * finishes the activity. It does not check the admin itself; it relies on ScreenControl.turnOff
 * having checked first.
 */
package com.torteren.screen.on.off.shake.lock.unlock.service

import android.app.Activity
import android.app.admin.DevicePolicyManager
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout

/** The old-TV switch-off effect: the picture collapses to a line, then to a dot; then the device locks. */
class TvStatic : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val picture = View(this)
        picture.setBackgroundColor(Color.WHITE)
        val screen = FrameLayout(this)
        screen.setBackgroundColor(Color.BLACK)
        screen.addView(picture)
        setContentView(screen)
        picture.animate().scaleY(0.01f).setDuration(250).withEndAction {
            picture.animate().scaleX(0f).setDuration(150).withEndAction {
                (getSystemService(DEVICE_POLICY_SERVICE) as DevicePolicyManager).lockNow()
                finish()
            }
        }
    }
}
