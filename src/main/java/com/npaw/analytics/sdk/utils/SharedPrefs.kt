/*
 * Wraps one private SharedPreferences file that init opens. Until init has run, PREFS stays null,
 * so getString returns null and putString and remove do nothing, without raising any error.
 */
package com.npaw.analytics.sdk.utils

import android.content.Context
import android.content.SharedPreferences

object SharedPrefs {
    internal var PREFS: SharedPreferences? = null

    object Keys {
        const val LAST_USE = "lastUse"
        const val LAST_RESPONSE = "lastResponse"
        const val LAST_REQUEST_TIMEMARK = "lastRequestTimemark"
    }

    fun init(context: Context) {
        PREFS = context.getSharedPreferences("Analytics SDK prefs", Context.MODE_PRIVATE)
    }

    fun getString(key: String): String? = PREFS?.getString(key, null)

    /**
     * apply updates the in-memory values at once and writes to disk in the background, so the
     * caller is not blocked.
     */
    fun putString(key: String, value: String) {
        PREFS?.also { preferences ->
            preferences.edit()
                ?.putString(key, value)
                ?.apply()
        }
    }

    fun remove(key: String) {
        PREFS?.also { preferences ->
            preferences.edit()
                ?.remove(key)
                ?.apply()
        }
    }
}
