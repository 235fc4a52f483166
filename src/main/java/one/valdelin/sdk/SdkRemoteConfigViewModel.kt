/*
 * Fetches the remote config and exposes readiness through a StateFlow that starts as Idle.
 * refreshConfig asks the source, then stores and flags the config on success.
 * RemoteConfigRefreshJob emits Success(true) directly when the store already reports a loaded
 * config.
 */
package one.valdelin.sdk

import androidx.lifecycle.ViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import java.util.Objects
import one.valdelin.sdk.partnerprefconfig.domain.model.SDKRemoteConfigData

/** Publishes whether the remote config is ready via [state]. */
class SdkRemoteConfigViewModel(
    val dispatcherProvider: DispatcherProvider,
    val source: RemoteConfigSource,
    val configStore: PartnerPrefStore,
) : ViewModel() {
    val tag = "sdkRemoteConfigViewModel"

    /**
     * StateFlow drops values equal to the current one, so a repeated Success(true) does not notify
     * collectors again.
     */
    val mutableState = MutableStateFlow<ApiResponse<Boolean>>(ApiResponse.Idle)
    val state: StateFlow<ApiResponse<Boolean>> = mutableState.asStateFlow()

    suspend fun refreshConfig() {
        when (val result = source.fetchRemoteConfig()) {
            is ApiResult.Error -> {
                tag
                result.errorResponse
            }

            is ApiResult.Success -> {
                tag
                Objects.toString(result.data)
                val config: SDKRemoteConfigData = result.data
                // markRemoteConfigLoaded marks the saved config as fetched, so isRemoteConfigLoaded
                // reports true.
                configStore.saveRemoteConfig(config)
                configStore.markRemoteConfigLoaded()
            }
        }
        // This is reached after an error too, so the state leaves Idle even when nothing was
        // stored. Only isRemoteConfigLoaded tells the two outcomes apart.
        mutableState.emit(ApiResponse.Success(true))
    }
}
