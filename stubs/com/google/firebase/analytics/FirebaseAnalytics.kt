// Stand-in for Firebase Analytics, which no registry here serves: it records each event in the log.
package com.google.firebase.analytics

import android.content.Context
import android.os.Bundle
import android.util.Log

class FirebaseAnalytics private constructor() {
    fun logEvent(name: String, params: Bundle?) {
        Log.i("FirebaseAnalytics", "event: $name ${params ?: ""}")
    }

    companion object {
        private val instance = FirebaseAnalytics()

        /**
         * Context is ignored; Firebase's getInstance initializes from it.
         */
        fun getInstance(context: Context): FirebaseAnalytics = instance
    }
}
