/*
 * Wraps one SdkResult for later emission on the given view model's events.
 */
package one.valdelin.sdk

class EventEmitJob(
    private val bus: WebEventViewModel,
    private val event: SdkResult
) {
    suspend operator fun invoke() = bus.events.emit(event)
}
