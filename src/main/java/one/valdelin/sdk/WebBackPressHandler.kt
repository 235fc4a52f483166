/*
 * Handles the device back button for the web view fragment and is enabled from construction. On a
 * URL matching an allowed prefix or the base URL, the press is passed to the page as
 * DEVICE_BACK_BUTTON_PRESSED. Otherwise it loads the cancel-redirect route, or shows a retry
 * screen when offline.
 */
package one.valdelin.sdk

import androidx.activity.OnBackPressedCallback

internal class WebBackPressHandler(
    private val webViewFragment: ValdelinWebViewFragment
) : OnBackPressedCallback(true) {
    override fun handleOnBackPressed() {
        val url = webViewFragment.getCurrentUrl()
        // Allowed prefixes match case-sensitively, while the base URL match ignores case.
        val canNavigateBack =
            SdkGlobals.allowedPrefixes.any { url.startsWith(it) } || url.startsWith(webViewFragment.baseUrl, ignoreCase = true)

        if (canNavigateBack) {
            webViewFragment.publishEventHandler.publisher.deliver(SdkEvent.DEVICE_BACK_BUTTON_PRESSED, "{}")
        } else {
            if (NetworkChecker.isConnected(webViewFragment.requireContext())) {
                webViewFragment.loadRoute("cancel-redirect")
            } else {
                webViewFragment.showErrorView(
                    message = "No Internet, Please check your connection/wifi",
                    buttonText = "Retry again"
                ) {
                    // The retry reads the current URL when tapped, not when the back press
                    // happened.
                    webViewFragment.reloadPage(webViewFragment.getCurrentUrl())
                }
            }
        }
    }
}
