/*
 * Converts a JSONObject into a Bundle, key by key, recursing into nested objects. Arrays are
 * routed through putJSONArray. Values of any other type, including JSON null, are left out.
 */
package com.npaw.analytics.sdk.utils.extensions

import android.os.Bundle
import org.json.JSONArray
import org.json.JSONObject

fun JSONObject.toBundle(): Bundle {
    val bundle = Bundle()
    val iterator = this.keys()
    while (iterator.hasNext()) {
        val key = iterator.next()
        when (val value = this[key]) {
            is Int -> bundle.putInt(key, value)
            is Long -> bundle.putLong(key, value)
            is Double -> bundle.putDouble(key, value)
            is String -> bundle.putString(key, value)
            is Boolean -> bundle.putBoolean(key, value)
            is JSONArray -> bundle.putJSONArray(key, value)
            is JSONObject -> bundle.putBundle(key, value.toBundle())
        }
    }

    return bundle
}
