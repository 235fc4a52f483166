package one.valdelin.sdk

/**
 * Action that reloads the fragment with the given message, which is used as the URL.
 */
internal class ReloadPageAction(private val fragment: ValdelinWebViewFragment, private val message: String) :
    () -> Unit {
    override fun invoke() {
        fragment.reloadPage(message)
    }
}
