package one.valdelin.sdk

import one.valdelin.sdk.ui.ValdelinActivity

class AuthFailureHandler(private val receiver: Any) : (String) -> Unit {

    /**
     * Throws ClassCastException if the receiver is not an ValdelinActivity.
     */
    override fun invoke(message: String) {
        (receiver as ValdelinActivity).run {
            applicationContext
        }
    }
}
