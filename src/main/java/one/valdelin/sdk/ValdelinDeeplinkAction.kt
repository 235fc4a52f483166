/*
 * Deferred action that, when invoked, opens a fragment in the given activity using the stored
 * visibility flag and deeplink data.
 */
package one.valdelin.sdk

import one.valdelin.sdk.ui.ValdelinActivity
import one.valdelin.sdk.ui.util.ValdelinDeeplinkData

internal class ValdelinDeeplinkAction(
    private val activity: ValdelinActivity,
    private val visible: Boolean,
    private val deeplinkData: ValdelinDeeplinkData
) : () -> Unit {
    override fun invoke() {
        activity.openFragment(visible, deeplinkData)
    }
}
