/*
 * Serializes a map to JSON text through JSONObject's map constructor.
 */
package com.npaw.analytics.sdk.utils.extensions

import org.json.JSONObject

fun Map<String, Any?>.stringify(): String {
    return JSONObject(this).toString()
}
