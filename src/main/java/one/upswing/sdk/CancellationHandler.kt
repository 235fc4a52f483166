package one.upswing.sdk

import one.upswing.sdk.ui.ValdelinActivity

internal class CancellationHandler(private val receiver: ValdelinActivity) :
    (String) -> Unit {
    /**
     * The initialization id is ignored; cancelling only finishes the activity.
     */
    override fun invoke(initializationId: String) {
        receiver.applicationContext
        receiver.finish()
    }
}
