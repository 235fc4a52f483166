package one.upswing.sdk

import one.upswing.sdk.ui.ValdelinActivity
import one.upswing.sdk.ui.util.UpswingDeeplinkData

/**
 * Deferred action that opens the deeplink fragment on the activity when it is invoked.
 */
internal class ValdelinDeeplinkAction(
    private val activity: ValdelinActivity,
    private val visible: Boolean,
    private val deeplinkData: UpswingDeeplinkData
) : () -> Unit {
    override fun invoke() {
        activity.openFragment(visible, deeplinkData)
    }
}
