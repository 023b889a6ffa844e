/*
 * Serves as the launcher screen, where each of its three buttons starts another activity. On each
 * creation it also shows TermsDialog until the terms_accepted setting is true. The dialog's accept
 * callback writes that flag through PreferenceStore, so later launches skip the dialog.
 */
package com.torteren.screen.on.off.shake.lock.unlock.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import app.terms.TermsDialog
import com.torteren.screen.on.off.shake.lock.unlock.R
import util.PreferenceStore

/** The launcher: opens each screen, after the terms are accepted once. */
class MainActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        findViewById<View>(R.id.btn_screen_on_off).setOnClickListener {
            startActivity(Intent(this, ScreenOnOffActivity::class.java))
        }
        findViewById<View>(R.id.btn_preferences).setOnClickListener {
            startActivity(Intent(this, PreferencesActivity::class.java))
        }
        // The gesture screen opens with verify_n_create set. As the tests show, it first checks
        // the saved gesture and then lets a new one replace it.
        findViewById<View>(R.id.btn_gesture_lock).setOnClickListener {
            startActivity(
                Intent(this, GestureLockActivity::class.java).putExtra("fromWhere", "Main")
                    .putExtra("verify_n_create", true)
            )
        }
        if (!PreferenceStore.getBoolean(this, "terms_accepted", false)) {
            TermsDialog(this, "Main", { PreferenceStore.putBoolean(this, "terms_accepted", true) }, R.layout.dialog_terms)
        }
    }
}
