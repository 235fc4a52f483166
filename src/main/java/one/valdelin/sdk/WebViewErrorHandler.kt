/*
 * Decides how the host fragment reacts to a WebView load error. A URL not starting with baseUrl,
 * compared case-insensitively, shows the error view at once with a page reload action. Under
 * baseUrl, a host lookup or connect error while the network is up reloads the page and counts in
 * reloadAttempts, and the third such error shows the error view with a retry action. Other errors
 * are left alone.
 */
package one.valdelin.sdk

import android.webkit.WebViewClient.ERROR_CONNECT
import android.webkit.WebViewClient.ERROR_HOST_LOOKUP

internal class WebViewErrorHandler(private val host: ValdelinWebViewFragment) : (WebViewErrorData) -> Unit {

    override fun invoke(errorData: WebViewErrorData) = with(host) {
        val url = getCurrentUrl()
        val isFragmentTap = !url.startsWith(baseUrl, ignoreCase = true)
        val status = NetworkChecker.isNetworkAvailable(requireContext())
        val errorCode = errorData.errorCode
        if (isFragmentTap) {
            showErrorView(
                errorData.errorMsg,
                "Retry again",
                ReloadPageAction(this, url)
            )
            errorData.toString()
            requireContext()
            errorData.toString()
            logReceivedError(errorData)
        } else if (status && (errorCode == ERROR_HOST_LOOKUP || errorCode == ERROR_CONNECT)) {

            // Reload at most twice before showing the error view
            if (reloadAttempts < 2) {
                // Blanks the current document before the URL is reloaded.
                webView?.loadUrl("javascript:document.open();document.close();")
                webView?.loadUrl(url)
                reloadAttempts++

            } else {
                errorData.toString()
                showErrorView(
                    errorData.errorMsg,
                    "Retry again",
                    RetryReloadAction(this, url)
                )
                logReceivedError(errorData)
            }
        }
    }
}
