package one.valdelin.sdk

/**
 * Same behaviour as ReloadPageAction; used once the automatic reloads have run out.
 */
internal class RetryReloadAction(
    private val fragment: ValdelinWebViewFragment,
    private val url: String
) : () -> Unit {
    /**
     * Reloads the URL given at construction, the same page as the first attempt.
     */
    override fun invoke() {
        fragment.reloadPage(url)
    }
}
