package one.valdelin.sdk

/**
 * Action that reloads the fragment with the given URL.
 */
internal class ReloadPageAction(private val fragment: ValdelinWebViewFragment, private val url: String) :
    () -> Unit {
    /**
     * The URL is fixed when the action is built, so every call reloads the same page.
     */
    override fun invoke() {
        fragment.reloadPage(url)
    }
}
