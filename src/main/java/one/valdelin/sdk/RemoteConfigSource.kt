/*
 * Suspending fetch of SDKRemoteConfigData wrapped in ApiResult, consumed by refreshConfig.
 */
package one.valdelin.sdk

import one.valdelin.sdk.partnerprefconfig.domain.model.SDKRemoteConfigData

interface RemoteConfigSource {
    suspend fun fetchRemoteConfig(): ApiResult<SDKRemoteConfigData>
}
