/*
 * Exposes a shared flow of SdkResult events; emitEvent hands each event to an EventEmitJob for
 * this model.
 */
package one.valdelin.sdk

import androidx.lifecycle.ViewModel
import kotlinx.coroutines.flow.MutableSharedFlow

class WebEventViewModel: ViewModel() {
    val events = MutableSharedFlow<SdkResult>()

    suspend fun emitEvent(event: SdkResult) = EventEmitJob(this, event)()
}
