package com.npaw.analytics.sdk.video.parser.cdn

import android.os.Parcel
import android.os.Parcelable

/**
 * How one CDN is told from its response: [name] is reported, the request header (if any) is sent,
 * and [responseHeader] is read. The first group of [hostPattern] is the node host, that of
 * [typePattern] the cache status (a hit or a miss), and, for a balancer, that of [namePattern] the
 * name of the CDN it chose. The CDN matches when the header is there and every given pattern
 * finds it.
 */
class CDN(
    val name: String,
    val responseHeader: String,
    val hostPattern: String? = null,
    val typePattern: String? = null,
    val namePattern: String? = null,
    val requestHeaderName: String? = null,
    val requestHeaderValue: String? = null
) : Parcelable {

    internal val requestHeader: Pair<String, String>?
        get() = requestHeaderName?.let { header -> requestHeaderValue?.let { Pair(header, it) } }

    /**
     * The "name", "host" and "type" that a response header value gives, or null if it doesn't
     * match. The type is 1 for a cache hit, 2 for a miss and 0 when unknown.
     */
    internal fun match(header: String?): Map<String, String>? {
        header ?: return null
        val groups = listOf(namePattern, hostPattern, typePattern).map { pattern ->
            pattern?.let { Regex(it, RegexOption.IGNORE_CASE).find(header)?.groupValues?.get(1) ?: return null }
        }
        val cacheStatus = groups[2]?.uppercase() ?: ""
        val response = mutableMapOf(
            "name" to (groups[0] ?: name),
            "type" to when {
                cacheStatus.contains("HIT") -> "1"
                cacheStatus.contains("MISS") -> "2"
                else -> "0"
            }
        )
        groups[1]?.let { response["host"] = it }
        return response
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        listOf(name, responseHeader, hostPattern, typePattern, namePattern, requestHeaderName, requestHeaderValue)
            .forEach { parcel.writeString(it) }
    }

    override fun describeContents(): Int = 0

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<CDN> {
            override fun createFromParcel(parcel: Parcel): CDN = CDN(
                parcel.readString() ?: "", parcel.readString() ?: "", parcel.readString(),
                parcel.readString(), parcel.readString(), parcel.readString(), parcel.readString()
            )

            override fun newArray(size: Int): Array<CDN?> = arrayOfNulls(size)
        }
    }
}
