/*
 * On a successful load, shows the WebView, hides the error layout and resets reloadAttempts, so
 * later errors get two reloads again.
 */
package one.valdelin.sdk

import android.view.View

internal class WebViewSuccessCallback(private val host: ValdelinWebViewFragment) : () -> Unit {

    override fun invoke() = with(host) {
        webView?.visibility = View.VISIBLE
        errorLayout?.visibility = View.GONE
        reloadAttempts = 0
    }
}
