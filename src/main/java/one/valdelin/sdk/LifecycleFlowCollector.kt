/*
 * Watches a flow of boolean API responses while the owner is at least in the given lifecycle
 * state. On each Success, the activity handles its current intent again.
 */
package one.valdelin.sdk

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.flow.Flow
import one.valdelin.sdk.ui.ValdelinActivity

class LifecycleFlowCollector(
    private val owner: LifecycleOwner,
    private val state: Lifecycle.State,
    private val flow: Flow<ApiResponse<Boolean>>,
    private val activity: ValdelinActivity
) {
    suspend fun collect() {
        // Collection stops when the lifecycle drops below the state and starts again when it
        // returns.
        owner.repeatOnLifecycle(state) {
            flow.collect { state ->
                when (state) {
                    is ApiResponse.Error -> state.javaClass
                    is ApiResponse.Idle -> Unit
                    is ApiResponse.Success -> activity.handleIntent(activity.intent)
                }
            }
        }
    }
}
