package one.valdelin.sdk

/**
 * Same behaviour as SessionStateAction.
 */
internal class SessionStateAction2(
    private val fragment: ValdelinWebViewFragment,
    private val message: String
) : () -> Unit {
    override fun invoke() {
        fragment.reloadPage(message)
    }
}
