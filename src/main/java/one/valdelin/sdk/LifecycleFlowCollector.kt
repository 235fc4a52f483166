package one.valdelin.sdk

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.flow.Flow
import one.valdelin.sdk.ui.ValdelinActivity

class LifecycleFlowCollector(
    private val owner: LifecycleOwner,
    private val state: Lifecycle.State,
    private val flow: Flow<UiState>,
    private val activity: ValdelinActivity
) {
    /**
     * Suspends until the owner is destroyed; collection restarts each time the lifecycle re-enters
     * state.
     */
    suspend fun collect() {
        owner.repeatOnLifecycle(state) {
            flow.collect { state ->
                when (state) {
                    is UiState.ErrorResponse -> state.javaClass
                    is UiState.Idle -> Unit
                    is UiState.Success2 -> activity.handleIntent(activity.intent)
                }
            }
        }
    }
}
