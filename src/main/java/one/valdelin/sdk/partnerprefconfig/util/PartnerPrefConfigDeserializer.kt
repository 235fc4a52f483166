/*
 * Gson hook that turns remote config JSON into SDKRemoteConfigData by reading it as a
 * string-to-PartnerConfig map. It ignores the given type and context and parses with a fresh Gson,
 * using the map type from PartnerConfigMapToken.
 */
package one.valdelin.sdk.partnerprefconfig.util

import com.google.gson.Gson
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement

import java.lang.reflect.Type

import one.valdelin.sdk.PartnerConfigMapToken
import one.valdelin.sdk.partnerprefconfig.domain.model.PartnerConfig
import one.valdelin.sdk.partnerprefconfig.domain.model.SDKRemoteConfigData

class PartnerPrefConfigDeserializer : JsonDeserializer<SDKRemoteConfigData> {
    override fun deserialize(
        json: JsonElement,
        typeOfT: Type,
        context: JsonDeserializationContext
    ): SDKRemoteConfigData {
        return try {
            val gson = Gson()

            val configMap: Map<String, PartnerConfig> = gson.fromJson(json, PartnerConfigMapToken().type)

            SDKRemoteConfigData(configMap)
        } catch (e: Exception) {
            // Any failure while parsing gives an empty map instead of an exception, so callers see
            // no partners rather than an error.
            SDKRemoteConfigData(emptyMap())
        }
    }
}
