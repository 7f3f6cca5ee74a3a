/*
 * Holds the analytics client's settings as typed fields with defaults, and fills them from a
 * key-value Bundle. Either secondary constructor stores its input in the inherited bundle
 * property: a Bundle as given, or a JSONObject converted by toBundle. fillOptionsWithBundle then
 * copies each recognised key onto its field. A missing key leaves its field at the declared
 * default, so a partial bundle only overrides what it names.
 */
package com.npaw.analytics.sdk

import android.os.Bundle
import com.npaw.analytics.sdk.core.Options
import com.npaw.analytics.sdk.utils.extensions.getBooleanIfContained
import com.npaw.analytics.sdk.utils.extensions.toBundle
import org.json.JSONObject

open class ClientOptions() : Options() {

    /**
     * Each dotted name is one flat Bundle key: fillOptionsWithBundle looks up "user.email" as a
     * single string, not inside a nested user bundle.
     */
    object Keys {
        const val ACCOUNT_CODE = "accountCode"
        const val APP_HTTPS = "app.https"
        const val APP_NAME = "app.name"
        const val APP_RELEASE_VERSION = "app.releaseVersion"
        const val DEVICE_BRAND = "device.brand"
        const val DEVICE_MODEL = "device.model"
        const val DEVICE_NAME = "device.name"
        const val DEVICE_OS_NAME = "device.osName"
        const val DEVICE_OS_VERSION = "device.osVersion"
        const val DEVICE_TYPE = "device.type"
        const val ENABLED = "enabled"
        const val HOST = "host"
        const val NETWORK_CONNECTION_TYPE = "network.connectionType"
        const val NETWORK_IP = "network.ip"
        const val NETWORK_ISP = "network.isp"
        const val SESSION_METRICS = "session.metrics"
        const val SESSION_DISABLE = "session.disable"
        const val STORAGE_DISABLE = "storage.disable"
        const val USER_ANONYMOUS_ID = "user.anonymousId"
        const val USER_EMAIL = "user.email"
        const val USER_NAME = "user.name"
        const val USER_OBFUSCATE_IP = "user.obfuscateIp"
        const val USER_TYPE = "user.type"
    }

    /**
     * ACCOUNT CODE
     */
    open var accountCode: String? = null

    /**
     * CONFIG > DEVICE
     */
    var deviceName: String? = null
    var deviceOSName: String? = null
    var deviceType: String? = null

    /**
     * CONFIG > ENABLED
     */
    var isEnabled: Boolean = true

    /**
     * CONFIG > HOST
     */
    var host: String = "a-fds.analytics-host.example"

    /**
     * CONFIG > HTTPS
     */
    open var isAppHttps: Boolean = true

    /**
     * CONFIG > NETWORK
     */
    var networkIp: String? = null
    var networkIsp: String? = null

    /**
     * CONFIG > RELEASE VERSION
     */
    var appReleaseVersion: String? = null

    /**
     * CONFIG > USER
     */
    var userAnonymousId: String? = null
    var userEmail: String? = null
    var userName: String? = null
    var userObfuscateIp: Boolean = false
    var userType: String? = null

    /**
     * CONFIG > SESSION METRICS
     */
    var sessionMetrics = Bundle()

    /**
     * CONFIG > SESSION DISABLE
     */
    var isSessionDisabled: Boolean = false

    /**
     * CONFIG > STORAGE DISABLE
     */
    var isStorageDisabled: Boolean = false

    /**
     * Only stores the Bundle; the typed fields keep their defaults here and are read from it in
     * fillOptionsWithBundle.
     */
    constructor(b: Bundle) : this() {
        this.bundle = b
    }

    /**
     * The JSON becomes a Bundle first, so both constructors feed the same fillOptionsWithBundle
     * path.
     */
    constructor(json: JSONObject) : this() {
        this.bundle = json.toBundle()
    }

    override fun fillOptionsWithBundle() {
        // Each assignment runs only when the lookup returns non-null, so an absent key, or a value
        // that is not a string, keeps the current value; a bundle holding only host leaves
        // accountCode null.
        bundle.getString(Keys.ACCOUNT_CODE)?.let { accountCode = it }
        // Booleans go through getBooleanIfContained rather than getBoolean, whose false default
        // could not be told apart from an explicit false; a null result leaves isAppHttps true.
        bundle.getBooleanIfContained(Keys.APP_HTTPS)?.let { isAppHttps = it }
        bundle.getString(Keys.APP_RELEASE_VERSION)?.let { appReleaseVersion = it }
        bundle.getString(Keys.DEVICE_NAME)?.let { deviceName = it }
        bundle.getString(Keys.DEVICE_OS_NAME)?.let { deviceOSName = it }
        bundle.getString(Keys.DEVICE_TYPE)?.let { deviceType = it }
        bundle.getBooleanIfContained(Keys.ENABLED)?.let { isEnabled = it }
        bundle.getString(Keys.HOST)?.let { host = it }
        bundle.getString(Keys.NETWORK_IP)?.let { networkIp = it }
        bundle.getString(Keys.NETWORK_ISP)?.let { networkIsp = it }
        // The whole metrics Bundle is replaced, not merged with the existing one.
        bundle.getBundle(Keys.SESSION_METRICS)?.let { sessionMetrics = it }
        bundle.getBooleanIfContained(Keys.SESSION_DISABLE)?.let { isSessionDisabled = it }
        bundle.getBooleanIfContained(Keys.STORAGE_DISABLE)?.let { isStorageDisabled = it }
        bundle.getString(Keys.USER_ANONYMOUS_ID)?.let { userAnonymousId = it }
        bundle.getString(Keys.USER_EMAIL)?.let { userEmail = it }
        bundle.getString(Keys.USER_NAME)?.let { userName = it }
        bundle.getBooleanIfContained(Keys.USER_OBFUSCATE_IP)?.let { userObfuscateIp = it }
        bundle.getString(Keys.USER_TYPE)?.let { userType = it }
    }
}
