/*
 * Finds the launcher activity by asking the package manager for MAIN/LAUNCHER in this package, and
 * builds it through resume under Robolectric. It then prints the visible text of its window, and
 * of the latest dialog if there is one.
 */
package com.torteren.screen.on.off.shake.lock.unlock

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog

/**
 * Starts the app in its host: resolves the launcher activity from the manifest, starts it under
 * Robolectric and prints what its screen shows. Run: mvn -B test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        val context = RuntimeEnvironment.getApplication()
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.packageName)
        // single() fails the run if the manifest declares no launcher activity, or more than one.
        val name = context.packageManager.queryIntentActivities(launcher, 0).single().activityInfo.name
        @Suppress("UNCHECKED_CAST")
        val activity = Robolectric.buildActivity(Class.forName(name) as Class<Activity>).setup().get()
        println("Started $name")
        show(activity.window.decorView, "")
        ShadowDialog.getLatestDialog()?.let { println("Dialog:"); show(it.window!!.decorView, "") }
    }

    /**
     * Walks the view tree depth first, indenting two spaces per level. A view that is not visible
     * is skipped together with all its children. Buttons and other TextView subclasses print their
     * text too.
     */
    private fun show(view: View, indent: String) {
        if (view.visibility != View.VISIBLE) return
        if (view is TextView) println("$indent${view.javaClass.simpleName}: ${view.text}")
        if (view is ViewGroup) for (i in 0 until view.childCount) show(view.getChildAt(i), "$indent  ")
    }
}
