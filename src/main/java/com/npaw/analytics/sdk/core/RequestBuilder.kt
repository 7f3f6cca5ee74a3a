package com.npaw.analytics.sdk.core

import org.json.JSONArray
import org.json.JSONObject

/**
 * Builds request params from the keys it lists, each looked up through getterCallback and sent as
 * text; null values are left out. Static and ping keys go out whenever they have a value, while a
 * key of [updatedParams] goes out only when its value differs from the one this builder last sent,
 * so the first request after creation or [reset] carries all of them.
 */
open class RequestBuilder(private val getterCallback: (String) -> Any?) {

    open val staticParams: List<String>
        get() = listOf()

    open val pingParams: List<String>
        get() = listOf()

    open val updatedParams: List<String>
        get() = listOf()

    private val lastSent: MutableMap<String, String> = mutableMapOf()

    /**
     * The caller's params are added last, so they win over the looked-up ones.
     */
    fun buildParams(
        params: Map<String, String> = mutableMapOf(),
        keys: List<String> = staticParams + updatedParams
    ): MutableMap<String, String> {
        val updated = updatedParams
        val built: MutableMap<String, String> = mutableMapOf()
        for (key in keys) {
            val value = getterCallback(key)?.let { toText(it) } ?: continue
            if (key in updated) {
                if (lastSent[key] == value) continue
                lastSent[key] = value
            }
            built[key] = value
        }
        built.putAll(params)
        return built
    }

    fun buildPingParams(params: Map<String, String> = mutableMapOf()): MutableMap<String, String> =
        buildParams(params, staticParams + pingParams + updatedParams)

    fun reset() {
        lastSent.clear()
    }

    private fun toText(value: Any): String = when (value) {
        is Map<*, *> -> JSONObject(value).toString()
        is Collection<*> -> JSONArray(value).toString()
        else -> value.toString()
    }
}
