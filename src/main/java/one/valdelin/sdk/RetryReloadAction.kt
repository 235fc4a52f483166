package one.valdelin.sdk

/**
 * Same behaviour as ReloadPageAction.
 */
internal class RetryReloadAction(
    private val fragment: ValdelinWebViewFragment,
    private val message: String
) : () -> Unit {
    override fun invoke() {
        fragment.reloadPage(message)
    }
}
