package com.npaw.analytics.sdk.video.parser.manifest

import com.npaw.analytics.sdk.core.BaseParser

/**
 * Reads an M3U8 playlist: an entry that is another playlist is fetched and read the same way,
 * until an entry is a segment, which becomes [realResource].
 */
open class HlsParser : BaseParser() {

    override fun shouldExecute(lastManifest: String?): Boolean = lastManifest?.contains("#EXTM3U") == true

    override fun parse(resource: String?, lastManifest: String?) {
        realResource = resource
        this.lastManifest = null
        transportFormat = null
        val entry = lastManifest?.lines()?.map { it.trim() }?.firstOrNull { it.isNotEmpty() && !it.startsWith("#") }
        if (resource == null || entry == null) {
            return done()
        }
        val url = resolve(resource, entry)
        realResource = url
        if (entry.split("?")[0].endsWith(".m3u8")) {
            fetch(url) { connection, response -> parse(connection.url.toString(), response) }
        } else {
            transportFormat = transportFormatOf(url)
            done()
        }
    }
}
