package one.valdelin.sdk

/**
 * Emits success at once when the config is already stored, otherwise refreshes first.
 */
class RemoteConfigRefreshJob(
    private val viewModel: SdkRemoteConfigViewModel,
) {
    suspend operator fun invoke() {
        if (viewModel.configStore.isRemoteConfigLoaded()) {
            /** Returns success response immediately */
            viewModel.tag
            viewModel.mutableState.emit(ApiResponse.Success(true)) // return true if config is already loaded
        } else {
            viewModel.tag
            viewModel.refreshConfig()
        }
    }
}
