/*
 * The MPD text is read with regexes, not an XML parser, and only the first match of each pattern
 * counts. Nothing is fetched, so done is called straight away on every parse.
 */
package com.npaw.analytics.sdk.video.parser.manifest

import com.npaw.analytics.sdk.core.BaseParser

/**
 * Reads an MPD: its first media segment (or its BaseURL), resolved against the manifest's URL,
 * becomes [realResource].
 */
open class DashParser : BaseParser() {

    override fun shouldExecute(lastManifest: String?): Boolean = lastManifest?.contains("<MPD") == true

    override fun parse(resource: String?, lastManifest: String?) {
        realResource = resource
        this.lastManifest = null
        transportFormat = null
        val manifest = lastManifest ?: ""
        var base = resource ?: ""
        Regex("<BaseURL>\\s*([^<\\s]+)\\s*</BaseURL>").find(manifest)?.let { base = resolve(base, it.groupValues[1]) }
        // For media="seg-$RepresentationID$-$Number%05d$.m4s" with id="v1" and no startNumber, the
        // result is "seg-v1-1.m4s". Note that the format suffix is dropped rather than applied.
        val segment = Regex("""\smedia="([^"]+)"""").find(manifest)?.groupValues?.get(1)
            ?.replace(Regex("\\\$Number[^\$]*\\\$"), attribute(manifest, "startNumber") ?: "1")
            ?.replace("\$RepresentationID\$", attribute(manifest, "id") ?: "")
            ?.replace("\$Time\$", "0")
        if (base.isNotEmpty()) {
            realResource = segment?.let { resolve(base, it) } ?: base
            transportFormat = transportFormatOf(realResource!!)
        }
        done()
    }

    private fun attribute(manifest: String, name: String): String? =
        Regex("""\s$name="([^"]+)"""").find(manifest)?.groupValues?.get(1)
}
