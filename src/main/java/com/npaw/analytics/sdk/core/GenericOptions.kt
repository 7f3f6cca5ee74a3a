/*
 * Holds the bitrate, duration, metadata, resource and title that video and ad options share, and
 * copies them in from each bundle assigned to the options. A key whose lookup gives null leaves
 * its field as it was, so values set before survive a bundle that lacks them.
 */
package com.npaw.analytics.sdk.core

import android.os.Bundle
import com.npaw.analytics.sdk.utils.extensions.getDoubleIfContained
import com.npaw.analytics.sdk.utils.extensions.getLongIfContained

/**
 * The options that video and ad views share. A value set here wins over the extension's.
 */
open class GenericOptions : Options() {

    object Keys {
        const val BITRATE = "bitrate"
        const val DURATION = "duration"
        const val METADATA = "metadata"
        const val RESOURCE = "resource"
        const val TITLE = "title"
    }

    var bitrate: Long? = null
    var duration: Double? = null
    var metadata: Bundle = Bundle()
    var resource: String? = null
    var title: String? = null

    override fun fillOptionsWithBundle() {
        bundle.getLongIfContained(Keys.BITRATE)?.let { bitrate = it }
        bundle.getDoubleIfContained(Keys.DURATION)?.let { duration = it }
        // The nested bundle replaces metadata whole; it is not merged into the one already held.
        bundle.getBundle(Keys.METADATA)?.let { metadata = it }
        bundle.getString(Keys.RESOURCE)?.let { resource = it }
        bundle.getString(Keys.TITLE)?.let { title = it }
    }
}
