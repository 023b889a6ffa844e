/*
 * Checks MainActivity under Robolectric: where each button leads, and that the terms dialog keeps
 * showing until it is accepted. It also builds TermsDialog directly to cover the Admin source and
 * the cancel button. dialog() reads the latest dialog again on each call, so it always refers to
 * the one created most recently.
 */
package com.torteren.screen.on.off.shake.lock.unlock

import android.app.Dialog
import android.view.View
import android.widget.CheckBox
import com.torteren.screen.on.off.shake.lock.unlock.activity.GestureLockActivity
import com.torteren.screen.on.off.shake.lock.unlock.activity.MainActivity
import com.torteren.screen.on.off.shake.lock.unlock.activity.PreferencesActivity
import com.torteren.screen.on.off.shake.lock.unlock.activity.ScreenOnOffActivity
import app.terms.TermsDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import util.PreferenceStore

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private fun dialog(): Dialog = ShadowDialog.getLatestDialog()

    @Test
    fun launcherOpensEachScreen() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val app = shadowOf(activity)
        // nextStartedActivity hands back started intents one at a time, in order, so each
        // assertion sees the click just before it.
        activity.findViewById<View>(R.id.btn_screen_on_off).performClick()
        assertEquals(ScreenOnOffActivity::class.java.name, app.nextStartedActivity.component!!.className)
        activity.findViewById<View>(R.id.btn_preferences).performClick()
        assertEquals(PreferencesActivity::class.java.name, app.nextStartedActivity.component!!.className)
        activity.findViewById<View>(R.id.btn_gesture_lock).performClick()
        val gesture = app.nextStartedActivity
        assertEquals(GestureLockActivity::class.java.name, gesture.component!!.className)
        assertEquals("Main", gesture.getStringExtra("fromWhere"))
        assertTrue(gesture.getBooleanExtra("verify_n_create", false))
    }

    @Test
    fun termsShowUntilAccepted() {
        val first = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // A first launch with no saved acceptance shows the dialog straight away.
        assertTrue(dialog().isShowing)
        // Unchecked: a toast, the dialog stays and nothing is saved.
        dialog().findViewById<View>(R.id.acceptButton).performClick()
        assertEquals("Please, accept our terms & conditions.", ShadowToast.getTextOfLatestToast())
        assertTrue(dialog().isShowing)
        assertFalse(PreferenceStore.getBoolean(first, "terms_accepted", false))
        dialog().findViewById<CheckBox>(R.id.termsCheckBox).isChecked = true
        assertTrue(dialog().findViewById<View>(R.id.acceptButton).background != null)
        // With the box checked, accept closes the dialog and saves terms_accepted.
        dialog().findViewById<View>(R.id.acceptButton).performClick()
        assertFalse(dialog().isShowing)
        assertTrue(PreferenceStore.getBoolean(first, "terms_accepted", false))

        // Forgets the last dialog, so the null below shows that the second launch created none.
        // The saved flag is still there because both launches share this test's application.
        ShadowDialog.reset()
        Robolectric.buildActivity(MainActivity::class.java).setup()
        assertNull(ShadowDialog.getLatestDialog())
    }

    @Test
    fun cancelClosesWithoutCallbackAndAdminHasNoBox() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        var accepted = 0
        // The Admin source hides the checkbox, and its accept button calls the callback without
        // it.
        TermsDialog(activity, "Admin", { accepted++ }, R.layout.dialog_terms)
        assertEquals(View.GONE, dialog().findViewById<View>(R.id.termsCheckBox).visibility)
        dialog().findViewById<View>(R.id.acceptButton).performClick()
        assertEquals(1, accepted)

        // The lowercase admin source still shows the box.
        TermsDialog(activity, "admin", { accepted++ }, R.layout.dialog_terms)
        assertEquals(View.VISIBLE, dialog().findViewById<View>(R.id.termsCheckBox).visibility)
        // Cancel dismisses the dialog without calling back, so the count stays at 1.
        dialog().findViewById<View>(R.id.cancelButton).performClick()
        assertFalse(dialog().isShowing)
        assertEquals(1, accepted)
    }
}
