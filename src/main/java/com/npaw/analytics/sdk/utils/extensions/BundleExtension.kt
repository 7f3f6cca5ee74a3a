/*
 * Converts Bundle contents to org.json objects and reads optional primitive values out of a
 * Bundle. toJson walks each key, recursing into nested Bundles and wrapping maps, lists and
 * primitive arrays. Null values are skipped, and an empty Bundle becomes null rather than an empty
 * object. stringify and formatMetrics both build on toJson, and formatMetrics first wraps each
 * value in its own Bundle under "value". putJSONArray goes the other way, storing a JSONArray in a
 * Bundle for JSONObject.toBundle.
 */
package com.npaw.analytics.sdk.utils.extensions

import android.os.Bundle
import android.os.Parcelable
import java.util.Arrays
import org.json.JSONArray
import org.json.JSONObject

fun Bundle.toJson(): JSONObject? {
    val json = JSONObject()
    // An empty Bundle returns null, not {}, so callers and nested calls must handle a null result.
    return if (!isEmpty) {
        val keys = keySet()
        for (key in keys) {
            get(key)?.let {
                var jsonValue: Any? = it
                // Types not matched below, such as String or Int, are stored unchanged.
                when (val value = it) {
                    is Bundle -> {
                        jsonValue = value.toJson()
                    }
                    is Map<*, *> -> {
                        jsonValue = JSONObject(it)
                    }
                    is List<*> -> {
                        jsonValue = JSONArray(it)
                    }
                    is ByteArray -> {
                        // Primitive arrays are turned into bracketed text and parsed back, so
                        // byteArrayOf(1, 2) becomes "[1, 2]" and then the JSON array [1,2].
                        jsonValue = JSONArray(Arrays.toString(it))
                    }
                    is CharArray -> {
                        jsonValue = JSONArray(Arrays.toString(it))
                    }
                    is FloatArray -> {
                        jsonValue = JSONArray(Arrays.toString(it))
                    }
                    is ShortArray -> {
                        jsonValue = JSONArray(Arrays.toString(it))
                    }
                    is BooleanArray -> {
                        jsonValue = JSONArray(Arrays.toString(it))
                    }
                    is DoubleArray -> {
                        jsonValue = JSONArray(Arrays.toString(it))
                    }
                    is IntArray -> {
                        jsonValue = JSONArray(Arrays.toString(it))
                    }
                    is LongArray -> {
                        jsonValue = JSONArray(Arrays.toString(it))
                    }
                }
                json.put(key, jsonValue)
            }
        }
        json
    } else {
        null
    }
}

fun Bundle.stringify(): String {
    // An empty Bundle gives the text "null", because toJson returns null and Kotlin's toString on
    // a null value returns "null".
    return this.toJson().toString()
}

/**
 * The same pattern is used by the three getters below: a missing key yields null instead of the
 * Bundle getter's default of false or 0.
 */
fun Bundle.getBooleanIfContained(key: String): Boolean? {
    return if (this.containsKey(key)) {
        this.getBoolean(key)
    } else {
        null
    }
}

fun Bundle.getLongIfContained(key: String): Long? {
    return if (this.containsKey(key)) {
        this.getLong(key)
    } else {
        null
    }
}

fun Bundle.getDoubleIfContained(key: String): Double? {
    return if (this.containsKey(key)) {
        this.getDouble(key)
    } else {
        null
    }
}

fun Bundle.getIntIfContained(key: String): Int? {
    return if (this.containsKey(key)) {
        this.getInt(key)
    } else {
        null
    }
}

fun Bundle.formatMetrics(): JSONObject? {
    // For example, {"bitrate": 500} becomes {"bitrate":{"value":500}}.
    val VALUE = "value"
    val formattedBundle = Bundle()
    val keys = this.keySet()
    for (key in keys) {
        val bundleValue = this[key] ?: continue
        val valueBundle = Bundle()
        // Other types, such as Boolean, leave valueBundle empty, so toJson maps it to null and the
        // key is dropped from the result.
        when (bundleValue) {
            is Float -> valueBundle.putFloat(VALUE, bundleValue)
            is Double -> valueBundle.putDouble(VALUE, bundleValue)
            is Int -> valueBundle.putInt(VALUE, bundleValue)
            is Long -> valueBundle.putLong(VALUE, bundleValue)
            is String -> valueBundle.putString(VALUE, bundleValue)
        }
        formattedBundle.putBundle(key, valueBundle)
    }
    // If no key has a non-null value, formattedBundle is empty and the result is null.
    return formattedBundle.toJson()
}

fun Bundle.putJSONArray(key: String, value: JSONArray) {
   // The first element picks the list type. An empty array, or any other first-element type,
   // stores nothing.
   when (value.opt(0)) {
       is String -> this.putStringArrayList(key, value.toStringArrayList())
       is Parcelable -> this.putParcelableArrayList(key, value.toParcelableArrayList())
   }
}
