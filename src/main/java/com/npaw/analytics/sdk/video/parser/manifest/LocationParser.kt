package com.npaw.analytics.sdk.video.parser.manifest

import com.npaw.analytics.sdk.core.BaseParser
import com.npaw.analytics.sdk.utils.Util

/**
 * Fetches the resource, following redirects to the final URL, which becomes [realResource]; the
 * body is kept as [lastManifest] for the parsers after it.
 */
open class LocationParser : BaseParser() {

    override fun shouldExecute(lastManifest: String?): Boolean = true

    override fun parse(resource: String?, lastManifest: String?) {
        realResource = resource
        this.lastManifest = lastManifest
        transportFormat = null
        if (resource == null || !Util.isFullUrl(resource)) {
            return done()
        }
        fetch(resource) { connection, response ->
            val location = connection.getHeaderField("Location")
            if (connection.responseCode in 300..399 && location != null) {
                parse(resolve(connection.url.toString(), location), lastManifest)
            } else {
                realResource = connection.url.toString()
                this.lastManifest = response
                done()
            }
        }
    }
}
