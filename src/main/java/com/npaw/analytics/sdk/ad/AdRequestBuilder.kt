/*
 * Supplies ad-specific parameter names to the shared RequestBuilder by overriding its two key
 * lists and defining their string values, while the getter callback is handed to the parent
 * unchanged. The class is open, so a subclass can override either list again.
 */
package com.npaw.analytics.sdk.ad

import com.npaw.analytics.sdk.core.RequestBuilder

/**
 * The callback goes straight to the RequestBuilder constructor, and nothing in this class calls
 * it.
 */
open class AdRequestBuilder(getterCallback: (type: String) -> Any?) :
        RequestBuilder(getterCallback) {

    /**
     * The custom getter builds a new one-item list on every read; adPlayhead is the only key here
     * and does not appear in updatedParams.
     */
    override val staticParams: List<String>
        get() = listOf(
                AdRequestBuilder.Keys.AD_PLAYHEAD,
        )

    /**
     * Holds every Keys constant except AD_PLAYHEAD, each exactly once, 21 in all; a subclass
     * override replaces this whole list rather than adding to it.
     */
    override val updatedParams: List<String>
        get() = listOf(
                AdRequestBuilder.Keys.AD_CREATIVE_ID,
                AdRequestBuilder.Keys.AD_CAMPAIGN,
                AdRequestBuilder.Keys.AD_DURATION,
                AdRequestBuilder.Keys.AD_EXTENSION_VERSION,
                AdRequestBuilder.Keys.AD_NUMBER,
                AdRequestBuilder.Keys.AD_PLAYER_VERSION,
                AdRequestBuilder.Keys.AD_PROPERTIES,
                AdRequestBuilder.Keys.AD_PROVIDER,
                AdRequestBuilder.Keys.AD_RESOURCE,
                AdRequestBuilder.Keys.AD_TITLE,
                AdRequestBuilder.Keys.AD_VIEWABILITY,
                AdRequestBuilder.Keys.AD_VIEWED_DURATION,
                AdRequestBuilder.Keys.AUDIO,
                AdRequestBuilder.Keys.BREAK_NUMBER,
                AdRequestBuilder.Keys.BREAKS_TIME,
                AdRequestBuilder.Keys.EXPECTED_BREAKS,
                AdRequestBuilder.Keys.FULLSCREEN,
                AdRequestBuilder.Keys.GIVEN_BREAKS,
                AdRequestBuilder.Keys.POSITION,
                AdRequestBuilder.Keys.SKIPPABLE,
                AdRequestBuilder.Keys.VOLUME,
        )

    /**
     * These strings are the parameter names the two lists carry, so renaming a value changes the
     * name in whichever list holds it.
     */
    object Keys {
        const val AD_CREATIVE_ID = "adCreativeId"
        const val AD_CAMPAIGN = "adCampaign"
        const val AD_DURATION = "adDuration"
        const val AD_EXTENSION_VERSION = "adExtensionVersion"
        const val AD_NUMBER = "adNumber"
        const val AD_PLAYER_VERSION = "adPlayerVersion"
        const val AD_PROPERTIES = "adProperties"
        const val AD_PROVIDER = "adProvider"
        const val AD_RESOURCE = "adResource"
        const val AD_TITLE = "adTitle"
        const val AD_VIEWABILITY = "adViewability"
        const val AD_VIEWED_DURATION = "adViewedDuration"
        const val AUDIO = "audio"
        const val BREAK_NUMBER = "breakNumber"
        const val BREAKS_TIME = "breaksTime"
        const val EXPECTED_BREAKS = "expectedBreaks"
        const val FULLSCREEN = "fullscreen"
        const val GIVEN_BREAKS = "givenBreaks"
        const val POSITION = "position"
        const val SKIPPABLE = "skippable"
        const val VOLUME = "volume"
        const val AD_PLAYHEAD = "adPlayhead"
    }
}
