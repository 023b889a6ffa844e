/*
 * Writes into its own gesture_previews file, separate from PreferenceStore's settings, and apply
 * saves it in the background.
 */
package storage

import android.content.Context

/** Each package's gesture preview (PNG in Base64), keyed by package name. */
object GestureStore {
    fun putString(context: Context, key: String, value: String) {
        context.getSharedPreferences("gesture_previews", Context.MODE_PRIVATE).edit().putString(key, value).apply()
    }
}
