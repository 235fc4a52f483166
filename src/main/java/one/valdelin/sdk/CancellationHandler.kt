/*
 * Callback that finishes the held ValdelinActivity whenever it is invoked, whatever initialization
 * id is passed.
 */
package one.valdelin.sdk

import one.valdelin.sdk.ui.ValdelinActivity

internal class CancellationHandler(private val receiver: ValdelinActivity) :
    (String) -> Unit {
    override fun invoke(initializationId: String) {
        receiver.applicationContext
        receiver.finish()
    }
}
