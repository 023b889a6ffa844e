/*
 * Every accessor opens the same private settings file, so a value written by one caller is seen by
 * all of them, including PrefsHelper. Writes use apply, which updates memory at once and saves to
 * disk in the background.
 */
package util

import android.content.Context
import android.content.SharedPreferences

/** The app's settings, in one SharedPreferences file. */
object PreferenceStore {
    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences("settings", Context.MODE_PRIVATE)

    /**
     * Returns null when the key was never written.
     */
    fun getString(context: Context, key: String): String? = prefs(context).getString(key, null)

    /**
     * A missing key reads as 0. Use getIntOrDefault to tell a missing key apart from a stored 0.
     */
    fun getInt(context: Context, key: String): Int = prefs(context).getInt(key, 0)

    fun getIntOrDefault(context: Context, key: String, default: Int): Int = prefs(context).getInt(key, default)

    fun getBoolean(context: Context, key: String, default: Boolean): Boolean =
        prefs(context).getBoolean(key, default)

    fun putString(context: Context, key: String, value: String) =
        prefs(context).edit().putString(key, value).apply()

    fun putInt(context: Context, key: String, value: Int) = prefs(context).edit().putInt(key, value).apply()

    fun putBoolean(context: Context, key: String, value: Boolean) =
        prefs(context).edit().putBoolean(key, value).apply()
}
