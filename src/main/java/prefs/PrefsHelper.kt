/*
 * One shared instance whose getters and setters delegate to PreferenceStore, so its keys live in
 * the same settings file. setup must run before any other call, or the lateinit context throws. It
 * keeps only the application context, never the caller itself.
 */
package prefs

import android.content.Context
import util.PreferenceStore

/** PreferenceStore bound to the application context given to setup(). */
class PrefsHelper private constructor() {
    private lateinit var context: Context

    fun setup(context: Context) {
        this.context = context.applicationContext
    }

    fun putInt(key: String, value: Int) = PreferenceStore.putInt(context, key, value)

    fun getInt(key: String, default: Int) = PreferenceStore.getIntOrDefault(context, key, default)

    fun putBoolean(key: String, value: Boolean) = PreferenceStore.putBoolean(context, key, value)

    fun getBoolean(key: String, default: Boolean) = PreferenceStore.getBoolean(context, key, default)

    companion object {
        val instance = PrefsHelper()
    }
}
