/*
 * Copies a JSONArray into ArrayLists that a Bundle can store, for use by putJSONArray.
 */
package com.npaw.analytics.sdk.utils.extensions

import android.os.Parcelable
import org.json.JSONArray

fun JSONArray.toStringArrayList(): ArrayList<String> {
    val arrayList = ArrayList<String>()
    for (index in 0 until this.length()) {
        // Each element is stringified, so numbers become text.
        arrayList.add(this[index].toString())
    }
    return arrayList
}

fun JSONArray.toParcelableArrayList(): ArrayList<Parcelable> {
    val arrayList = ArrayList<Parcelable>()
    for (index in 0 until this.length()) {
        // Any non-Parcelable element throws ClassCastException.
        arrayList.add(this[index] as Parcelable)
    }
    return arrayList
}
