package com.npaw.analytics.sdk.ad

import android.os.Bundle
import com.npaw.analytics.sdk.core.GenericOptions
import com.npaw.analytics.sdk.utils.extensions.toBundle
import org.json.JSONObject

/**
 * Acts as a [Bundle] wrapper to specify options for ads.
 *
 * Provides [Bundle.getBundle] and [Bundle.putBundle]
 * accessors and mutators with explicit keys.
 */
class AdOptions : GenericOptions {

    // Members --------------------------------------------------------------------------------------------------------

    var creativeId: String? = null
    var campaign: String? = null
    var provider: String? = null
    /**
     * Starts as an empty Bundle, so it is never null; fillOptionsWithBundle only replaces it when
     * the bundle holds a nested Bundle under this key.
     */
    var expectedPattern: Bundle = Bundle()

    // Constructors ---------------------------------------------------------------------------------------------------

    /**
     * Creates a new, empty [AdOptions].
     *
     * Must only be used if manually adding the needed properties,
     * look instead for [GenericOptions]
     * [Bundle] and [JSONObject] constructors;
     * if so, use one of the secondary constructors.
     */
    constructor() : super() {}

    /**
     * Creates a new [AdOptions] initialized with the provided [Bundle].
     *
     * @param b The initialise [Bundle].
     */
    constructor(b: Bundle) : this() {
        bundle = b
    }

    /**
     * Creates a new [AdOptions] initialized with the converted [JSONObject].
     *
     * @param json [JSONObject] to convert to [Bundle].
     * @see JSONObject.toBundle
     */
    constructor(json: JSONObject) : this() {
        bundle = json.toBundle()
    }

    // Overrides ------------------------------------------------------------------------------------------------------

    override fun fillOptionsWithBundle() {
        // The parent fills its shared fields from the same bundle before the ad-specific ones
        // below.
        super.fillOptionsWithBundle()

        // A missing key, or a value of another type, gives null, so the field keeps its current
        // value instead of being cleared.
        bundle.getString(AdOptions.Keys.CAMPAIGN)?.run { campaign = this }
        bundle.getString(AdOptions.Keys.CREATIVE_ID)?.run { creativeId = this }
        bundle.getBundle(AdOptions.Keys.EXPECTED_PATTERN)?.run { expectedPattern = this }
        bundle.getString(AdOptions.Keys.PROVIDER)?.run { provider = this }
    }

    // Definition Class -----------------------------------------------------------------------------------------------

    /**
     * Defines [Bundle] keys.
     */
    object Keys {
        /**
         * These strings must match the key names in incoming Bundles and JSON, so renaming one
         * stops that field from being read.
         */
        const val CAMPAIGN = "campaign"
        const val CREATIVE_ID = "creativeId"
        const val EXPECTED_PATTERN = "expectedPattern"
        const val PROVIDER = "provider"
    }
}
