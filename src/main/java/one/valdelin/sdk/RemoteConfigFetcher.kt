/*
 * Fetches the partner preference config file with an unauthenticated GET through makeApiRequest
 * and parses the text into SDKRemoteConfigData, returning ApiResult.Success or ApiResult.Error.
 */
package one.valdelin.sdk

import com.google.gson.GsonBuilder
import one.valdelin.sdk.partnerprefconfig.domain.model.SDKRemoteConfigData
import one.valdelin.sdk.partnerprefconfig.util.PartnerPrefConfigDeserializer

class RemoteConfigFetcher : RemoteConfigSource {

    override suspend fun fetchRemoteConfig(): ApiResult<SDKRemoteConfigData> {
        val jsonResponse: String = try {
            makeApiRequest(
                url = "https://cdn.example/partnerPreferenceConfig.json",
                method = "GET",
                headers = emptyMap(),
                body = null,
                requireAuth = false,
                accessToken = "",
                refreshToken = "",
                tenantID = ""
            )
        } catch (e: Exception) {
            e.message ?: "Unknown error"
        }

        return try {
            // A new Gson is built on each call, with PartnerPrefConfigDeserializer registered so
            // that it alone builds SDKRemoteConfigData.
            val gson = GsonBuilder()
                .registerTypeAdapter(SDKRemoteConfigData::class.java, PartnerPrefConfigDeserializer())
                .create()
            val data = gson.fromJson(jsonResponse, SDKRemoteConfigData::class.java)
            ApiResult.Success(data)
        } catch (e: Exception) {
            // Any parse exception becomes Error carrying its message, or the text "null" when the
            // exception has none.
            ApiResult.Error(e.message.toString())
        }
    }
}
