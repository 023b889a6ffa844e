/*
 * Builds its screen in code as one padded TextView with no layout file. setContentView makes that
 * view fill the window, so a tap anywhere on it finishes the activity.
 */
package com.torteren.screen.on.off.shake.lock.unlock.activity

import android.app.Activity
import android.os.Bundle
import android.widget.TextView
import com.torteren.screen.on.off.shake.lock.unlock.R

/** Shown over the overlay settings: tells the user to allow display over other apps; a tap closes it. */
class PermissionGuideActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val guide = TextView(this)
        guide.setText(R.string.permission_guide)
        guide.setPadding(48, 48, 48, 48)
        guide.setOnClickListener { finish() }
        setContentView(guide)
    }
}
