/*
 * Builds the view models a ValdelinActivity asks for and gives each one the activity's shared
 * preference store. Only SdkRemoteConfigViewModel is supported.
 */
package one.valdelin.sdk

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import one.valdelin.sdk.ui.ValdelinActivity

class ActivityViewModelFactory(
    private val activity: ValdelinActivity
) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        return when {
            // Any other requested class fails at once with IllegalArgumentException instead of
            // returning null.
            modelClass.isAssignableFrom(SdkRemoteConfigViewModel::class.java) -> {
                SdkRemoteConfigViewModel(
                    MainDispatcherProvider(),
                    ServiceLocator.remoteConfigSource,
                    activity.sharedPreferenceStore
                ) as T
            }

            else -> throw IllegalArgumentException("Unknown ViewModel class: ${modelClass.name}")
        }
    }
}
